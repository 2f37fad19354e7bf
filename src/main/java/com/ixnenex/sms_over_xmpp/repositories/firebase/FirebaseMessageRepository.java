/*
 * Reads and writes messages, conversation-to-message maps and send-SMS tasks in the Firebase
 * database, mostly under nodes keyed by app name and user name. Each read, write and delete is a
 * Callable submitted to SingleExecutorService, so callers get a Future. Writes fire without
 * waiting for the server, while the task lookup blocks until Firebase answers.
 * registerSendSmsTaskListener attaches a live query for tasks with status 0 through
 * FirebaseClient, which keeps it across re-authentication. It hands each task to a separate
 * single-thread executor that calls the listener.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.SendSmsTaskListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FirebaseMessageRepository implements MessageRepository {
    private static final String TAG = FirebaseMessageRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    /**
     * A separate single-thread executor, so SendSmsTaskListener calls run one at a time, in
     * arrival order, off the thread that delivers Firebase events.
     */
    private ExecutorService smsTaskProcessorService = Executors.newSingleThreadExecutor();

    @Override
    public Future saveMessage(final String appname, final String username, final Sms message) {
        // The map and date are fetched on the calling thread. The node key is the date as a
        // string, so two messages with the same date write to the same node and one replaces the
        // other.
        final Map<String,Object> smsMap = message.getSmsMap();
        final String smsDate = String.valueOf(message.getDate());
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child(appname)
                        .child(username)
                        .child(smsDate);
                fb.setValue(smsMap);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveConversationMessage(final String appname, final String username, final Sms message) {
        final Map<String,Object> smsMap = message.getSmsMap();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Conversation messages nest under thread id, then message id; updateMessageStatus
                // writes into this same layout.
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child(appname)
                        .child(username)
                        .child(message.getThreadId())
                        .child(message.getId());
                fb.setValue(smsMap);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveMessages(final String appname, final String username, final List<Sms> messages) {
        // Each message gets its own submitted save, and the Futures of these saves are not kept.
        for (Sms message : messages) {
            saveMessage(appname, username, message);
        }
        // SingleExecutorService runs its work in order, so this completes after every save above.
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future saveConversationMessageMap(final String appname, final String username, final String conversationId, final String messageDate){
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("conversation_message_map")
                        .child(appname)
                        .child(username)
                        .child(conversationId)
                        .child(messageDate);
                // Storing true under messageDate records that date in the conversation, so the
                // keys of a conversation node list its message dates.
                fb.setValue(true);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteMessages(final String appname, final String username){
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child(appname)
                        .child(username);
                // Clears both date-keyed and conversation-nested messages of this app and user,
                // because both live under this node.
                fb.removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteConversationMessageMap(final String appname, final String username){
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("conversation_message_map")
                        .child(appname)
                        .child(username);
                fb.removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteSendSmsTasks(final String appname, final String username){
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child(appname)
                        .child(username);
                // Removes every send-SMS task of this app and user, pending or not.
                fb.removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<SendSmsTask> getSendSmsTaskById(final String appname, final String username, final String id) {
        Callable<SendSmsTask> callable = new Callable<SendSmsTask>() {
            @Override
            public SendSmsTask call() throws Exception {
                // Blocks this executor task until the single read answers. A missing task gives a
                // null result, because getValue returns null when there is no data.
                final ResultAwaiter<SendSmsTask> resultAwaiter = new ResultAwaiter<>();
                FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child(appname)
                        .child(username)
                        .child(id)
                        .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try {
                                    // A deserialisation failure is passed to the awaiter, so the
                                    // Future completes with that exception.
                                    resultAwaiter.setResult(dataSnapshot.getValue(SendSmsTask.class));
                                } catch (Exception e) {
                                    logger.e(e);
                                    resultAwaiter.setException(e);
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {
                                logger.e(firebaseError.toException());
                                resultAwaiter.setException(firebaseError.toException());
                            }
                        });
                return resultAwaiter.awaitResult();
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future updateSendSmsTaskStatus(final String appname, final String username, final String id, final int status, final String statusDetails) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // updateChildren changes only status and statusDetails and leaves the task's other
                // fields as they are.
                Map<String, Object> updates = new HashMap<>();
                updates.put("status", status);
                updates.put("statusDetails", statusDetails);

                FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child(appname)
                        .child(username)
                        .child(id).updateChildren(updates);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteSendSmsTaskById(final String taskId) {
        // Unlike deleteSendSmsTasks, the path uses the fixed app name texber and the user signed
        // in at call time.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef()
                        .child("send_sms_tasks")
                        .child("texber")
                        .child(username)
                        .child(taskId)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteXmppResourceSyncInfo() {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Clears the current user's whole xmppresource_sync_info node under texber.
                FirebaseClient.Instance.getFirebaseRef()
                        .child("xmppresource_sync_info")
                        .child("texber")
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future updateMessageStatus(final String conversationId, final String messageId, final int status, final String statusDetails) {
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // Same partial update as for tasks, aimed at the conversation-nested node written
                // by saveConversationMessage, with conversationId used as the thread id key.
                Map<String, Object> updates = new HashMap<>();
                updates.put("status", status);
                updates.put("statusDetails", statusDetails);
                FirebaseClient.Instance.getFirebaseRef()
                        .child("messages")
                        .child("texber") //TODO move out appname to implementation subclass
                        .child(username)
                        .child(String.valueOf(conversationId))
                        .child(messageId).updateChildren(updates);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public String registerSendSmsTaskListener(final String appname, final String username, final SendSmsTaskListener listener) {
        // onChildAdded fires once for each matching task already present when the query is
        // attached, and once for each task added later. Because FirebaseClient reattaches the
        // listener after Firebase re-authentication, a still-pending task can be delivered again.
        ChildEventListener eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Deserialised on the thread that delivers the event; only the listener call moves
                // to smsTaskProcessorService.
                final SendSmsTask task = dataSnapshot.getValue(SendSmsTask.class);
                smsTaskProcessorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewSendSmsTask(task);
                    }
                });
            }

            // Changes are ignored. A task whose status leaves 0 drops out of the query and raises
            // onChildRemoved, which is also ignored.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Permission-denied errors are not logged. All others are logged at debug level.
                if (firebaseError.getCode() != FirebaseError.PERMISSION_DENIED) {
                    logger.d(firebaseError.toException());
                }
            }
        };

        Query query = FirebaseClient.Instance.getFirebaseRef()
                .child("send_sms_tasks")
                .child(appname)
                .child(username)
                .orderByChild("status").equalTo(0); //get tasks that are not yet processed

        // The returned token is what unregisterSendSmsTaskListener needs. FirebaseClient keeps the
        // query, so it is detached on Firebase sign-out and reattached on sign-in.
        return FirebaseClient.Instance.registerListener(query, eventListener);
    }

    @Override
    public void unregisterSendSmsTaskListener(String listenerToken) {
        // FirebaseClient only logs a token it does not know.
        FirebaseClient.Instance.unregisterListener(listenerToken);
    }
}
