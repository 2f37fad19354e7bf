/*
 * Tests ContactsUtil against rows inserted through the app's ContentResolver into
 * host.ContactsProviderStandIn: one contact, "Bob", with two phone rows and two email rows. Phone
 * contacts come back one per phone row, keyed by row id, with a normalized number and a label.
 * Email contacts come back one per address, keyed by contact id. Lookups by number or lookup key
 * give the id of the matching phone row, or null.
 */
package com.ixnenex.droidutils.contacts;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.ContactsProviderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ContactsUtilTest {

    private String bobMobileId;

    /**
     * Takes alternating column names and values and stores every value as a String, so
     * Phone.TYPE_MOBILE goes in as its decimal text. It returns the last path segment of the
     * inserted row's URI, which the tests use as the row id. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values).getLastPathSegment();
    }

    @Before
    public void insertContacts() {
        // Registers the provider before any insert so that the contacts URIs below resolve to it.
        ContactsProviderStandIn.register();
        bobMobileId = insert(Phone.CONTENT_URI, Phone.DISPLAY_NAME, "Bob", Phone.NUMBER, "+1 555-0100",
                Phone.NORMALIZED_NUMBER, "+15550100", Phone.LOOKUP_KEY, "bob", Phone.TYPE, Phone.TYPE_MOBILE,
                Phone.PHOTO_THUMBNAIL_URI, "content://com.android.contacts/contacts/1/photo");
        // No normalized form in the provider: ContactsUtil normalizes it itself.
        insert(Phone.CONTENT_URI, Phone.DISPLAY_NAME, "Bob", Phone.NUMBER, "(555) 010-0199",
                Phone.LOOKUP_KEY, "bob", Phone.TYPE, Phone.TYPE_CUSTOM, Phone.LABEL, "Boat");
        insert(Email.CONTENT_URI, Email.CONTACT_ID, "1", Email.DATA, "bob@example.org", Email.DISPLAY_NAME, "Bob");
        insert(Email.CONTENT_URI, Email.CONTACT_ID, "1", Email.DATA, "bob@work.example", Email.DISPLAY_NAME, "Bob");
    }

    @Test
    public void phoneContactsHaveANormalizedNumberLabelAndUploadKeyForPictures() {
        List<AndroidContact> contacts = ContactsUtil.getPhoneNumberContacts();
        assertEquals(2, contacts.size());
        AndroidContact mobile = contacts.get(0);
        assertEquals(bobMobileId, mobile.getId());
        assertEquals("Bob", mobile.getName());
        assertEquals("+15550100", mobile.getPhoneNumber());
        // The label is derived from TYPE_MOBILE because no custom label was stored for this row.
        assertEquals("Mobile", mobile.getPhoneNumberLabel());
        assertNotNull(mobile.getPictureUploadKey());
        AndroidContact boat = contacts.get(1);
        // Worked case: "(555) 010-0199" is reduced to its digits, 5550100199, with no plus sign or
        // country code added.
        assertEquals("5550100199", boat.getPhoneNumber());
        assertEquals("Boat", boat.getPhoneNumberLabel());
        assertNull(boat.getPictureUploadKey());
    }

    @Test
    public void emailContactsHaveOneEntryPerAddress() {
        List<AndroidContact> contacts = ContactsUtil.getEmailContacts();
        assertEquals(2, contacts.size());
        assertEquals("bob@example.org", contacts.get(0).getEmail());
        assertEquals("bob@work.example", contacts.get(1).getEmail());
        // Unlike phone contacts, whose id is the data row id, an email contact's id is the stored
        // CONTACT_ID, here "1".
        assertEquals("1", contacts.get(1).getId());
        assertEquals("Bob", contacts.get(1).getEmailDisplayName());
    }

    @Test
    public void lookupsByNumberFindKnownNumbersOnly() {
        assertEquals(bobMobileId, ContactsUtil.getContactIdByPhoneNumber("+15550100"));
        assertEquals("Bob", ContactsUtil.getDisplayName("+15550100"));
        // Both phone rows share lookup key "bob", and the mobile row's id is the one that comes
        // back.
        assertEquals(bobMobileId, ContactsUtil.getContactIdByLookupKey("bob"));
        assertNull(ContactsUtil.getContactIdByPhoneNumber("+15550999"));
        // An unknown number is returned as its own display name rather than null.
        assertEquals("+15550999", ContactsUtil.getDisplayName("+15550999"));
        assertNull(ContactsUtil.getContactIdByLookupKey("nobody"));
    }
}
