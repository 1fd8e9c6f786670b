/*
 * Holds manifest details (install location, SDK versions, requested permissions, features) beside
 * a wrapped AppEntity; the constructor only stores that entity, leaving the other fields null.
 */
package com.seldetor.trace.app.model;

import java.util.List;

public class AppMetaCompat extends AppEntity {
    public AppEntity appEntity;

    public String installLocation;

    // 最小可升级（安装）版本号
    public String minSdkVersion;

    // Sdk所对应得版本
    public String targetSdkVersion;

    public String maxSdkVersion;

    // 所申请的权限
    public List<String> requestedPermissions;

    // 所有特征
    public List<?> usesFeatures;

    public AppMetaCompat(AppEntity appEntity) {
        this.appEntity = appEntity;
    }
}
