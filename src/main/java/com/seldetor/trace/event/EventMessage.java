/*
 * Carries an action type and an optional payload of any type; both fields are public and may stay
 * null.
 */
package com.seldetor.trace.event;

public class EventMessage {
    public ActionType type;
    public Object payload;

    public EventMessage() {
    }

    public EventMessage(ActionType type) {
        this.type = type;
    }

    public EventMessage(ActionType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
