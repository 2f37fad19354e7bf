/*
 * Stand-in for the device's contacts provider (the host's part, not the app's): register() sets it
 * up in Robolectric for ContactsContract.AUTHORITY. It holds the phone and email rows its caller
 * inserts (columns named by ContactsContract's Phone and Email constants, _ID given here) and
 * answers the queries ContactsUtil makes: Email.CONTENT_URI, Phone.CONTENT_URI (with the optional
 * "lookup=?" selection) and PhoneLookup.CONTENT_FILTER_URI, matching numbers as a phone does.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps inserted rows in two in-memory lists under one _ID counter shared by both, and answers a
 * query by copying the requested columns of matching rows into a MatrixCursor.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private final List<ContentValues> mPhones = new ArrayList<>();
    private final List<ContentValues> mEmails = new ArrayList<>();

    public static ContactsProviderStandIn register() {
        return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table = uri.equals(Email.CONTENT_URI) ? mEmails : mPhones;
        long id = mPhones.size() + mEmails.size() + 1;
        ContentValues row = new ContentValues(values);
        row.put(Phone._ID, id);
        table.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            String number = uri.getLastPathSegment();
            for (ContentValues phone : mPhones) {
                if (PhoneNumberUtils.compare(number, phone.getAsString(Phone.NUMBER))) {
                    ContentValues row = new ContentValues();
                    row.put(PhoneLookup.LOOKUP_KEY, phone.getAsString(Phone.LOOKUP_KEY));
                    row.put(PhoneLookup.DISPLAY_NAME, phone.getAsString(Phone.DISPLAY_NAME));
                    row.put(PhoneLookup.NORMALIZED_NUMBER, phone.getAsString(Phone.NORMALIZED_NUMBER));
                    rows.add(row);
                }
            }
        } else if (uri.equals(Email.CONTENT_URI)) {
            rows.addAll(mEmails);
        } else if (uri.equals(Phone.CONTENT_URI)) {
            for (ContentValues phone : mPhones) {
                // The one selection ContactsUtil makes: "lookup=?"
                if (selection == null || selectionArgs[0].equals(phone.getAsString(Phone.LOOKUP_KEY))) {
                    rows.add(phone);
                }
            }
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI, while the real contacts provider returns a MIME type for
        // the URIs it serves.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting throws here, while the real provider removes matching rows and returns their
        // count.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
