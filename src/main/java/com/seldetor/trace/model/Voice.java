package com.seldetor.trace.model;

/**
 * A voice message parsed from its file name, with the alias and avatar set for its sender.
 */
public class Voice extends VoiceExtra {

    public String alias;

    public String avatar;
}
