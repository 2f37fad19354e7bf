/*
 * Writes and deletes the user's device contacts in the Firebase database. Each operation is
 * wrapped in a Callable and submitted to SingleExecutorService, so callers get a Future.
 * Phone-number contacts and email contacts share one writer and differ only in the top-level node.
 * A delete clears both nodes for the given app name and user.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.Firebase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.repositories.ContactsRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseContactsRepository implements ContactsRepository{
    private static final String TAG = FirebaseContactsRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    @Override
    public Future saveContactsWithPhoneNumbers(List<AndroidContact> contacts) {
        return saveContacts(contacts, "phone_number_contacts");
    }

    @Override
    public Future saveContactsWithEmailAddresses(List<AndroidContact> contacts) {
        return saveContacts(contacts, "email_contacts");
    }

    @Override
    public Future deleteContacts(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("phone_number_contacts")
                        .child(appname)
                        .child(username);
                // removeValue() only queues the delete, so the Future completes without waiting
                // for the server to confirm either removal.
                fb.removeValue();
                FirebaseClient.Instance.getFirebaseRef().child("email_contacts").child(appname).child(username).removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    private Future saveContacts(final List<AndroidContact> contacts, final String tableName) {
        // Read on the calling thread, so the path uses the account signed in when the save was
        // requested, not when the task runs.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Each contact goes to tableName/texber/username/contactId and replaces any
                // earlier node with the same id. An empty list writes nothing.
                for(AndroidContact contact : contacts){
                    Map<String,Object> contactValues = new HashMap<String,Object>();
                    contactValues.put("id", contact.getId());
                    contactValues.put("name",contact.getName());
                    contactValues.put("phoneNumber",contact.getPhoneNumber());
                    contactValues.put("phoneNumberLabel",contact.getPhoneNumberLabel());
                    // Only whether a thumbnail URI is set is stored, as a boolean; a blank URI
                    // counts as no picture.
                    contactValues.put("hasPicture",!StringUtils.isBlank(contact.getPictureThumbnailUri()));
                    contactValues.put("pictureUploadKey",contact.getPictureUploadKey());
                    FirebaseClient.Instance.getFirebaseRef().child(tableName).child("texber").child(username).child(contact.getId()).setValue(contactValues);
                }
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }
}
