/*
 * Holds a text, sender and receiver ids, and send date and time strings.
 */
package com.seldetor.trace.model;

public class VoiceExtra {

    public String text;

    public String senderId;

    public String receiverId;

    public String sendDate;

    public String sendTime;
}
