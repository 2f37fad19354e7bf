/*
 * An immutable record of one message; getSmsMap copies its fields into a new map for storage.
 */
package com.ixnenex.droidutils.phone;

import java.util.HashMap;
import java.util.Map;

/**
 * One SMS as the phone's SMS provider holds it.
 */
public class Sms {

    private final String id;
    private final String threadId;
    private final String address;
    private final String body;
    private final long date;
    private final int type;

    public Sms(String id, String threadId, String address, String body, long date, int type) {
        this.id = id;
        this.threadId = threadId;
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getThreadId() {
        return threadId;
    }

    public long getDate() {
        return date;
    }

    /**
     * The fields as the map that is stored for the message.
     */
    public Map<String, Object> getSmsMap() {
        // A new map on each call, so the caller may change it freely; date goes in as a boxed Long
        // and type as an Integer, under exactly these six keys.
        Map<String, Object> smsMap = new HashMap<>();
        smsMap.put("id", id);
        smsMap.put("threadId", threadId);
        smsMap.put("address", address);
        smsMap.put("body", body);
        smsMap.put("date", date);
        smsMap.put("type", type);
        return smsMap;
    }
}
