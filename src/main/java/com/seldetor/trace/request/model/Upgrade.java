package com.seldetor.trace.request.model;

/**
 * 描述: get upgrade info data
 */
public class Upgrade extends BaseEntity {
    /**
     * Each upgrade record also carries the status field inherited from BaseEntity.
     */
    public int version_code;//新版本号
    public String version_name;//新版本名
    public String url; //新版的apk url
    public String md5;//新版的apk url对应的md5
    public String log;
}
