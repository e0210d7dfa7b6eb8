package com.prinedex.intelligentdoorlock.base;

/** What one screen posts on EventBus for another: a type and a message. */
public class EventBusModel {

    /**
     * Subscribers tell posts apart by type. message carries the payload as text.
     */
    private String type;
    private String message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
