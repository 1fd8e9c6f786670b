/*
 * Serializable record of one storage location: a base Uri, a name and a can_op_root flag set by
 * the three-argument constructor, plus tencent_uri and export_uri, which neither constructor sets.
 */
package com.seldetor.trace.model;

import android.net.Uri;

import java.io.Serializable;

public class ExStorage implements Serializable {

    public Uri base_uri;

    public Uri tencent_uri;

    public Uri export_uri;

    public String name;

    public boolean can_op_root;

    public ExStorage() {}

    public ExStorage(Uri base_uri, String name, boolean can_op_root) {
        this.base_uri = base_uri;
        this.name = name;
        this.can_op_root = can_op_root;
    }

    /**
     * can_op_root is not included in the string.
     */
    @Override
    public String toString() {
        return new StringBuffer()
            .append("ExStorage [")
            .append("base_uri: " + base_uri).append(";")
            .append("tencent_uri :" + tencent_uri).append(";")
            .append("export_uri: " + export_uri).append(";")
            .append("name:" + name)
            .append(" ]")
            .toString();
    }
}
