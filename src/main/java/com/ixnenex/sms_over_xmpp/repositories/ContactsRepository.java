/*
 * Storage contract for contacts: each call returns a Future that the caller can wait on for the
 * work to finish.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.contacts.AndroidContact;

import java.util.List;
import java.util.concurrent.Future;

public interface ContactsRepository {
    Future saveContactsWithPhoneNumbers(List<AndroidContact> contacts);

    Future saveContactsWithEmailAddresses(List<AndroidContact> contacts);

    /**
     * Unlike the save methods, deletion takes an app name and a user name instead of contact
     * objects.
     */
    Future deleteContacts(String appname, String username);
}
