package com.ixnenex.sms_over_xmpp.models;

/**
 * A request to send one SMS from this phone. status 0 means not yet processed.
 */
public class SendSmsTask {
    private String id;
    private String phoneNumber;
    private String message;
    private int status;
    private String statusDetails;

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDetails() {
        return statusDetails;
    }
}
