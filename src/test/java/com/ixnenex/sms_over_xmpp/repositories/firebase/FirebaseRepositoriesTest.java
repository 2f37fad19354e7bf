/*
 * Exercises the Firebase repositories and FirebaseClient against a running Firebase server after a
 * real sign-in. Each test's @Before refreshes the MDRS tokens, which leads FirebaseClient to
 * authenticate, and waits until the Firebase reference reports auth. Writes go through the
 * repositories and are checked by polling the server's REST API at localhost:18081 until the
 * expected value or "null" (deleted) appears, with the main looper idled so Firebase callbacks
 * run. Later tests cover the send-SMS task listener, listener reattachment after lost auth,
 * sign-out, and counted goOnline/goOffline calls.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.sms_over_xmpp.TestSupport;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.ixnenex.sms_over_xmpp.TestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Against firebase-server (stubs/firebase); what reached it is read back through its REST API.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseRepositoriesTest {

    /**
     * This is the first segment under every collection root, as in messages/texber/alice.
     */
    private static final String APP = "texber";

    @Before
    public void signIn() throws Exception {
        TestSupport.storeCredentials(null, TestSupport.REFRESH_TOKEN);
        // Storing the new auth token posts the signed-in event that FirebaseClient signs in on.
        assertTrue(TestSupport.inBackground(MDRSTokenAuthenticator::authenticateWithRefreshToken));
        // Firebase's auth is set from a callback on the main looper, so the looper is idled until
        // auth appears.
        TestSupport.idleUntil(() -> FirebaseClient.Instance.getFirebaseRef().getAuth() != null);
    }

    /**
     * Robolectric drops the main looper's pending callbacks between tests, and a sign-in waits for
     * Firebase's callback there: each test ends only when no sign-in is under way.
     */
    @After
    public void awaitSignIns() throws Exception {
        // Polls every live thread's stack for a frame of FirebaseClient; startsWith also matches
        // its nested and anonymous classes, such as FirebaseClient$1.
        TestSupport.idleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(FirebaseClient.class.getName()))));
    }

    private static Object server(String path) throws Exception {
        try (InputStream in = new URL("http://localhost:18081/" + path + ".json").openStream()) {
            // nextValue yields a JSONObject or a scalar, or JSONObject.NULL when nothing is stored
            // at the path; the string form of JSONObject.NULL is "null".
            return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
        }
    }

    private static void awaitServer(final String path, final String expected) throws Exception {
        // Compares string forms, so a stored number 2 matches "2" and a deleted path matches
        // "null".
        TestSupport.idleUntil(() -> expected.equals(String.valueOf(server(path))));
    }

    private static String field(String path, String name) throws Exception {
        // The path must hold an object; a scalar or a missing value fails the cast.
        return String.valueOf(((JSONObject) server(path)).get(name));
    }

    @Test
    public void messagesAreSavedUpdatedAndDeleted() throws Exception {
        FirebaseMessageRepository repository = new FirebaseMessageRepository();
        Sms sms = new Sms("m1", "7", "+15550001", "hello", 1500, 1);
        // The same Sms ends up in two places, as the checks below show: at
        // messages/texber/alice/1500 from saveMessage and at messages/texber/alice/7/m1 from
        // saveConversationMessage.
        repository.saveMessage(APP, USER, sms);
        repository.saveConversationMessage(APP, USER, sms);
        repository.saveConversationMessageMap(APP, USER, "7", "1500");
        TestSupport.await(repository.saveMessages(APP, USER,
                Arrays.asList(new Sms("m2", "7", "+15550001", "two", 1600, 1), new Sms("m3", "8", "+15550002", "three", 1700, 2))));
        // Only m3's body is polled; the direct reads after it rely on the earlier writes having
        // arrived by then.
        awaitServer("messages/texber/alice/1700/body", "three");
        assertEquals("hello", field("messages/texber/alice/1500", "body"));
        assertEquals("two", field("messages/texber/alice/1600", "body"));
        assertEquals("+15550001", field("messages/texber/alice/7/m1", "address"));
        assertEquals("true", String.valueOf(server("conversation_message_map/texber/alice/7/1500")));

        // There is no app or user argument: the write lands under the signed-in user's path, at
        // 7/m1.
        repository.updateMessageStatus("7", "m1", 2, "delivered");
        awaitServer("messages/texber/alice/7/m1/status", "2");
        assertEquals("delivered", field("messages/texber/alice/7/m1", "statusDetails"));

        // The deletes return nothing to wait on, so the server is polled until both paths read
        // "null".
        repository.deleteMessages(APP, USER);
        repository.deleteConversationMessageMap(APP, USER);
        awaitServer("messages/texber/alice", "null");
        awaitServer("conversation_message_map/texber/alice", "null");
    }

    /**
     * Writes a task straight through the Firebase reference, bypassing the repository, at
     * send_sms_tasks/texber/alice/<id>.
     */
    private static void addTask(String id, int status) {
        Map<String, Object> task = new HashMap<>();
        task.put("id", id);
        task.put("phoneNumber", "+15550003");
        task.put("message", "text of " + id);
        task.put("status", status);
        FirebaseClient.Instance.getFirebaseRef().child("send_sms_tasks/texber/alice/" + id).setValue(task);
    }

    @Test
    public void sendSmsTasksReachTheListenerInArrivalOrderUntilUnregistered() throws Exception {
        FirebaseMessageRepository repository = new FirebaseMessageRepository();
        // A re-auth reattaches the listener, which then gets the pending tasks again.
        final Set<String> received = Collections.synchronizedSet(new LinkedHashSet<String>());
        addTask("t1", 0);
        // t2 has status 1 and is never delivered, so only two deliveries are awaited for these
        // three tasks.
        addTask("t2", 1);
        addTask("t3", 0);
        // The returned token is what unregisterSendSmsTaskListener needs later.
        String token = repository.registerSendSmsTaskListener(APP, USER, task -> received.add(task.getId()));
        TestSupport.idleUntil(() -> received.size() == 2);
        addTask("t4", 0);
        TestSupport.idleUntil(() -> received.size() == 3);
        assertEquals(Arrays.asList("t1", "t3", "t4"), new ArrayList<>(received));

        TestSupport.await(repository.updateSendSmsTaskStatus(APP, USER, "t1", 1, "sent"));
        SendSmsTask task = TestSupport.await(repository.getSendSmsTaskById(APP, USER, "t1"));
        assertEquals(1, task.getStatus());
        assertEquals("sent", task.getStatusDetails());
        // The status update leaves the task's other fields, such as its message, in place.
        assertEquals("text of t1", task.getMessage());

        repository.unregisterSendSmsTaskListener(token);
        addTask("t5", 0);
        // t5 is confirmed on the server before the check, which gives a still-attached listener
        // the chance to receive it.
        awaitServer("send_sms_tasks/texber/alice/t5/id", "t5");
        TestSupport.await(repository.deleteSendSmsTaskById("t5"));
        awaitServer("send_sms_tasks/texber/alice/t5", "null");
        assertFalse(received.contains("t5"));

        FirebaseClient.Instance.getFirebaseRef().child("xmppresource_sync_info/texber/alice").setValue("synced");
        awaitServer("xmppresource_sync_info/texber/alice", "synced");
        // Takes no arguments and clears the signed-in user's xmppresource_sync_info entry, as the
        // poll below shows.
        repository.deleteXmppResourceSyncInfo();
        repository.deleteSendSmsTasks(APP, USER);
        awaitServer("xmppresource_sync_info/texber/alice", "null");
        awaitServer("send_sms_tasks/texber/alice", "null");
    }

    @Test
    public void groupConversationNamesAreSavedFoundAndDeleted() throws Exception {
        FirebaseGroupConversationNamesRepository repository = new FirebaseGroupConversationNamesRepository();
        TestSupport.await(repository.saveGroupConversationName("g1", "Family"));
        awaitServer("group_conversation_names/texber/alice/g1", "Family");
        // The existence checks run as Futures: g1 was saved and g2 never was.
        assertTrue(TestSupport.await(repository.groupConversationNameExists("g1")));
        assertFalse(TestSupport.await(repository.groupConversationNameExists("g2")));
        repository.deleteGroupConversationNames(APP, USER);
        awaitServer("group_conversation_names/texber/alice", "null");
    }

    @Test
    public void contactsAreSavedAndDeleted() throws Exception {
        FirebaseContactsRepository repository = new FirebaseContactsRepository();
        AndroidContact phoneContact = new AndroidContact();
        phoneContact.setId("11");
        phoneContact.setName("Bob");
        phoneContact.setPhoneNumber("+15550004");
        phoneContact.setPictureThumbnailUri("content://thumb/11");
        AndroidContact emailContact = new AndroidContact();
        emailContact.setId("12");
        emailContact.setEmail("carol@example.org");
        repository.saveContactsWithPhoneNumbers(Collections.singletonList(phoneContact));
        repository.saveContactsWithEmailAddresses(Collections.singletonList(emailContact));
        awaitServer("email_contacts/texber/alice/12/id", "12");
        assertEquals("+15550004", field("phone_number_contacts/texber/alice/11", "phoneNumber"));
        // A contact with a picture thumbnail URI is stored with hasPicture true.
        assertEquals("true", field("phone_number_contacts/texber/alice/11", "hasPicture"));
        repository.deleteContacts(APP, USER);
        awaitServer("phone_number_contacts/texber/alice", "null");
        awaitServer("email_contacts/texber/alice", "null");
    }

    @Test
    public void listenersAreReattachedAfterReauthAndSignOutSignsOut() throws Exception {
        final List<Object> values = Collections.synchronizedList(new ArrayList<Object>());
        Firebase probe = FirebaseClient.Instance.getFirebaseRef().child("probe");
        // The listener is registered through FirebaseClient rather than on the reference itself,
        // so the client can detach and reattach it when auth changes.
        FirebaseClient.Instance.registerListener(probe, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                values.add(dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        // A value listener reports the current value once it is attached, even when nothing is
        // stored, which shows it is live.
        TestSupport.idleUntil(() -> !values.isEmpty());
        // Kept so the check below can prove the re-auth went through a token refresh, which
        // replaces the refresh token.
        String refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();

        // Losing Firebase auth detaches the listener and signs in again with a refreshed token.
        FirebaseClient.Instance.getFirebaseRef().unauth();
        TestSupport.idleUntil(() -> FirebaseClient.Instance.getFirebaseRef().getAuth() != null
                && !refreshToken.equals(MDRSAuthPreferences.Instance.getRefreshToken()));
        probe.setValue("after re-auth");
        // A write seen after the re-auth proves the listener was attached again.
        TestSupport.idleUntil(() -> values.contains("after re-auth"));

        MDRSAuthPreferences.Instance.clear();
        // Clearing the stored credentials is enough to sign Firebase out.
        TestSupport.idleUntil(() -> FirebaseClient.Instance.getFirebaseRef().getAuth() == null);
    }

    @Test
    public void aSignInAfterARefusedRefreshStillReachesFirebase() throws Exception {
        // Re-auth after Firebase auth is lost refreshes the token first; a refused refresh signs out.
        MDRSAuthPreferences.Instance.setRefreshToken("revoked");
        FirebaseClient.Instance.getFirebaseRef().unauth();
        TestSupport.idleUntil(() -> !MDRSAuthPreferences.Instance.isAuthenticated());
        // The @Before sign-in, run again, must reach Firebase auth even after the sign-out that a
        // refused refresh caused.
        signIn();
    }

    @Test
    public void firebaseGoesOfflineOnlyWhenTheLastOnlineCallerHasGone() throws Exception {
        // A one-element array lets the anonymous listener record the latest connection state; it
        // is null until the first callback.
        final Boolean[] connected = {null};
        FirebaseClient.Instance.getFirebaseRef().child(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                connected[0] = (Boolean) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
        FirebaseClient.Instance.goOnline();
        FirebaseClient.Instance.goOnline();
        // Worked case: two goOnline calls followed by one goOffline leave one caller online.
        FirebaseClient.Instance.goOffline();
        // Still online for the remaining caller: a write reaches the server.
        FirebaseClient.Instance.getFirebaseRef().child("online").setValue("yes");
        awaitServer("online", "yes");
        // With the last caller gone, .info/connected turns false; one more goOnline connects
        // again.
        FirebaseClient.Instance.goOffline();
        TestSupport.idleUntil(() -> Boolean.FALSE.equals(connected[0]));
        FirebaseClient.Instance.goOnline();
        TestSupport.idleUntil(() -> Boolean.TRUE.equals(connected[0]));
    }
}
