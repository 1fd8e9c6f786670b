package com.seldetor.trace.api.model;

/**
 * Common part of every config server answer: status 0 means success.
 */
public class Response {

    public int status;
}
