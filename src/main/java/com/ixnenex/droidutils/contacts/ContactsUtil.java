/*
 * Reads the device contacts provider through the application's ContentResolver, either into lists
 * of AndroidContact or into single answers for one phone number: a row id, the provider's
 * normalized number, or a display name. Each query opens a cursor and closes it in finally through
 * CursorUtil.CloseQuitely, so cursors are released on both normal and exceptional exit.
 * getPhoneNumberContacts runs a second lookup per row through
 * getNormalizedPhoneNumberFromContactsDB, and getContactIdByPhoneNumber chains a PhoneLookup query
 * for a lookup key into getContactIdByLookupKey. The per-number lookups catch and log exceptions
 * and return a default, while the list methods and getContactIdByLookupKey let exceptions
 * propagate after closing.
 */
package com.ixnenex.droidutils.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactsUtil {

    /**
     * Resolved at class load, so the AppDelegateBase instance must already exist when any method
     * here is first used.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(ContactsUtil.class.getSimpleName());


    /**
     * Produces one entry per email data row, not per person: a contact with two addresses yields
     * two entries carrying the same CONTACT_ID as their id.
     */
    public static List<AndroidContact> getEmailContacts() {
        List<AndroidContact> contacts = new ArrayList<>();
        Cursor emailCur = null;
        try {
            // Query and loop for every email
            String[] projection = {
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
            };
            ContentResolver contentResolver = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();
            emailCur = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
            // The provider may return a null cursor; the loop is then skipped and an empty list is
            // returned.
            while (emailCur != null && emailCur.moveToNext()) {

                AndroidContact androidContact = new AndroidContact();
                androidContact.setId(CursorUtil.GetString(emailCur, ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                androidContact.setEmail(CursorUtil.GetString(emailCur, ContactsContract.CommonDataKinds.Email.DATA));
                androidContact.setEmailDisplayName(CursorUtil.GetString(emailCur, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                contacts.add(androidContact);
            }
        } finally {
            CursorUtil.CloseQuitely(emailCur);
        }
        return contacts;
    }

    /**
     * Produces one entry per phone data row, so a person with three numbers appears three times,
     * each with its own label.
     */
    public static List<AndroidContact> getPhoneNumberContacts() {
        List<AndroidContact> contacts = new ArrayList<>();
        // PHOTO_THUMBNAIL_URI only exists from Honeycomb on; older devices project _ID in that
        // slot as a filler and build a photo URI from the contact URI further down.
        String thumbnailUriColumnName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                Phone.PHOTO_THUMBNAIL_URI : Phone._ID;
        Cursor cursor = null;
        try {
            // Query and loop for every phone number
            String[] projection = {
                    Phone._ID,
                    Phone.DISPLAY_NAME,
                    Phone.NUMBER,
                    thumbnailUriColumnName,
                    Phone.LOOKUP_KEY,
                    Phone.LABEL,
                    Phone.TYPE};

            cursor = AppDelegateBase.getInstance().getApplicationContext().getContentResolver().query(Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
            );
            while (cursor != null && cursor.moveToNext()) {
                AndroidContact androidContact = new AndroidContact();
                androidContact.setName(CursorUtil.GetString(cursor, Phone.DISPLAY_NAME));
                String numberString = CursorUtil.GetString(cursor, Phone.NUMBER);
                // A blank number leaves phoneNumber unset; otherwise the provider's normalized
                // form is preferred, and the number is normalized locally only when that lookup
                // finds no match, fails or gives a blank value.
                if (!StringUtils.isBlank(numberString)) {
                    // This runs a separate provider query for every row, so the cost grows with
                    // the number of phone rows.
                    String normalizePhoneNumberFromContactsDb = getNormalizedPhoneNumberFromContactsDB(numberString);
                    if (!StringUtils.isBlank(normalizePhoneNumberFromContactsDb)) {
                        androidContact.setPhoneNumber(normalizePhoneNumberFromContactsDb);
                    } else  {
                        String normalizedNumber = PhoneNumberUtils.normalizeNumber(numberString);
                        androidContact.setPhoneNumber(normalizedNumber);
                    }
                }
                androidContact.setId(CursorUtil.GetString(cursor, Phone._ID));
                // The id is parsed from the Phone._ID column just read and appended to the
                // Contacts URI; on older devices this URI is the base of the photo path.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(androidContact.getId()));
                String pictureThumbnailUriString = null;
                // On newer devices the thumbnail column can be empty when no photo is stored,
                // while older devices always get a built photo path, so every row there gets an
                // upload key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    pictureThumbnailUriString = CursorUtil.GetString(cursor, thumbnailUriColumnName);
                } else {
                    pictureThumbnailUriString = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY).toString();
                }

                androidContact.setPictureThumbnailUri(pictureThumbnailUriString);
                // If a picture exists, create an upload key for it
                if (!StringUtils.isBlank(pictureThumbnailUriString)) {
                    // A random UUID is generated on each call, so reading the contacts twice gives
                    // the same picture different keys.
                    androidContact.setPictureUploadKey(UUID.randomUUID().toString());
                }

                int contactType = CursorUtil.GetInt(cursor, ContactsContract.CommonDataKinds.Phone.TYPE);
                String contactLabel = CursorUtil.GetString(cursor, ContactsContract.CommonDataKinds.Phone.LABEL);
                // getTypeLabel returns the stored custom label for a custom type and otherwise the
                // standard name of the type from the app's resources; it returns a CharSequence,
                // hence the cast.
                String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(AppDelegateBase.getInstance().getApplicationContext().getResources(), contactType, contactLabel);
                androidContact.setPhoneNumberLabel(label);
                contacts.add(androidContact);
            }

        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return contacts;
    }


    /**
     * Returns the Phone._ID of the first phone row whose lookup key matches, or null when no row
     * matches or the query returns no cursor.
     */
    public static String getContactIdByLookupKey(final String lookupKey) {
        String id = null;
        Cursor cur = null;
        try {
            // Look up the phone row id for the lookup key
            String selection = Contacts.LOOKUP_KEY + "=?";
            ContentResolver contentResolver = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();

            cur = contentResolver.query(
                    Phone.CONTENT_URI,
                    new String[]{Phone._ID},
                    selection,
                    new String[]{String.valueOf(lookupKey)},
                    null);
            if (cur != null) {
                // No sort order is given, so when a contact has several numbers the row picked is
                // whichever the provider lists first.
                if (cur.moveToNext()) {
                    id = CursorUtil.GetString(cur, Phone._ID);
                }
            }
        } finally {
            CursorUtil.CloseQuitely(cur);
        }

        return id;
    }

    /**
     * Two steps: PhoneLookup maps the number to a lookup key, then the key is resolved to a row
     * id; null is returned if either step finds nothing or the first one throws.
     */
    public static String getContactIdByPhoneNumber(final String phoneNumber) {
        ContentResolver contentResolver = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();

        String phoneLookupKey = null;

        // Uri.encode keeps the number as a single path segment, for example "+1 555 0100" becomes
        // "%2B1%20555%200100", so '+' and spaces reach the filter intact.
        Uri phoneNumberURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor phoneLookupCursor = null;
        try {
            // Any failure here, including a null cursor, ends in the catch block, is logged and
            // leaves phoneLookupKey null.
            phoneLookupCursor = contentResolver.query(phoneNumberURI, new String[]{PhoneLookup.LOOKUP_KEY}, null, null, null);
            if (phoneLookupCursor.moveToNext()) {
                phoneLookupKey = CursorUtil.GetString(phoneLookupCursor, PhoneLookup.LOOKUP_KEY);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(phoneLookupCursor);
        }
        if (!StringUtils.isBlank(phoneLookupKey)) {
            return getContactIdByLookupKey(phoneLookupKey);
        }
        return null;
    }

    private static class PhoneNumber {
        private String phoneNumber;
        private String label;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Returns the NORMALIZED_NUMBER the provider stored for the first contact matching the number,
     * or null when nothing matches, the cursor is null or the query throws.
     */
    public static String getNormalizedPhoneNumberFromContactsDB(String phoneNumber){
        ContentResolver contentResolver = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();

        String phoneNumberNormalized = null;

        Uri phoneNumberURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor phoneLookupCursor = null;
        String[] projection = new String[]{PhoneLookup.NORMALIZED_NUMBER};
        try {
            phoneLookupCursor = contentResolver.query(phoneNumberURI, projection, null, null, null);
            if (phoneLookupCursor != null && phoneLookupCursor.moveToNext()) {
                phoneNumberNormalized = CursorUtil.GetString(phoneLookupCursor, PhoneLookup.NORMALIZED_NUMBER);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(phoneLookupCursor);
        }
        return phoneNumberNormalized;
    }

    public static String getDisplayName(String phoneNumber) {

        // Starts as the input number, so an unmatched or failed lookup still gives the caller
        // something to display.
        String name = phoneNumber;
        ContentResolver contentResolver = AppDelegateBase.getInstance().getApplicationContext().getContentResolver();

        Uri phoneNumberURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor phoneLookupCursor = null;
        String[] projection = new String[]{PhoneLookup.DISPLAY_NAME};
        try {
            phoneLookupCursor = contentResolver.query(phoneNumberURI, projection, null, null, null);
            if (phoneLookupCursor.moveToNext()) {
                name = CursorUtil.GetString(phoneLookupCursor, PhoneLookup.DISPLAY_NAME);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(phoneLookupCursor);
        }
        return name;
    }

}
