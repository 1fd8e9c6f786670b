package com.seldetor.trace.model;

/**
 * Result of preparing a voice file for playback: status 0 with a path means it can be played, 1
 * that its format can't be played, anything else (or no path) that preparing it failed.
 */
public class Transform {

    public int status;

    public String path;

    public Transform() {
    }

    public Transform(int status, String path) {
        this.status = status;
        this.path = path;
    }
}
