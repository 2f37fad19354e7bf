/*
 * A mutable holder for one contact: a String field for each value, each null until its setter
 * runs. Nothing checks the values or how they fit together, so code reading an instance must
 * expect any field to be null. The setters return void and cannot be chained the way
 * MapBuilder.add is.
 */
package com.ixnenex.droidutils.contacts;

/**
 * A contact as ContactsUtil reads it: from a phone row or from an email row.
 */
public class AndroidContact {

    private String id;
    private String name;
    private String phoneNumber;
    private String phoneNumberLabel;
    private String email;
    private String emailDisplayName;
    /**
     * Kept as text; a caller that needs a Uri must parse it.
     */
    private String pictureThumbnailUri;
    private String pictureUploadKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumberLabel() {
        return phoneNumberLabel;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailDisplayName() {
        return emailDisplayName;
    }

    public void setEmailDisplayName(String emailDisplayName) {
        this.emailDisplayName = emailDisplayName;
    }

    public String getPictureThumbnailUri() {
        return pictureThumbnailUri;
    }

    public void setPictureThumbnailUri(String pictureThumbnailUri) {
        this.pictureThumbnailUri = pictureThumbnailUri;
    }

    public String getPictureUploadKey() {
        return pictureUploadKey;
    }

    public void setPictureUploadKey(String pictureUploadKey) {
        this.pictureUploadKey = pictureUploadKey;
    }
}
