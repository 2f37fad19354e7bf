/*
 * Holds cached XMPP state as plain values: roster and presence XML strings and a string-to-string
 * map, each with a getter and setter and no checks, so every field is null until set.
 */
package com.ixnenex.sms_over_xmpp.models;

import java.util.HashMap;

public class XMPPCacheContainer {
    private String rosterCacheXml;
    private String presencesCacheXml;
    private HashMap<String, String> contactNumberPictureMap;

    public String getRosterCacheXml() {
        return rosterCacheXml;
    }

    public void setRosterCacheXml(String rosterCacheXml) {
        this.rosterCacheXml = rosterCacheXml;
    }

    public String getPresencesCacheXml() {
        return presencesCacheXml;
    }

    public void setPresencesCacheXml(String presencesCacheXml) {
        this.presencesCacheXml = presencesCacheXml;
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by every holder of this
     * container.
     */
    public HashMap<String, String> getContactNumberPictureMap() {
        return contactNumberPictureMap;
    }

    public void setContactNumberPictureMap(HashMap<String, String> contactNumberPictureMap) {
        this.contactNumberPictureMap = contactNumberPictureMap;
    }
}
