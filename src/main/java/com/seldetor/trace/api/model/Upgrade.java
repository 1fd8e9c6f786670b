package com.seldetor.trace.api.model;

/**
 * The newest released version and where to get it.
 */
public class Upgrade extends Response {

    public int version_code;

    public String version_name;

    public String url;

    public String log;
}
