/*
 * Stores, checks and deletes group conversation names in the Firebase database under
 * group_conversation_names, keyed by app name, user and conversation id. Every operation runs as a
 * Callable on SingleExecutorService and returns a Future. Writes and deletes are fired without
 * waiting for the server, while the existence check blocks its task until Firebase answers once.
 * Saves and checks use the fixed app name texber and the signed-in user, whereas deletes take both
 * as arguments.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.repositories.GroupConversationNamesRepository;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseGroupConversationNamesRepository implements GroupConversationNamesRepository {
    private static final String TAG = FirebaseGroupConversationNamesRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    @Override
    public Future saveGroupConversationName(final String id, final String name){
        // Read on the calling thread, so the write goes under the user signed in at call time.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("group_conversation_names")
                        .child("texber")
                        .child(username)
                        .child(id);
                // The node holds the name string directly, so saving again for the same id
                // replaces the old name.
                fb.setValue(name);
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future deleteGroupConversationNames(final String appname, final String username) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                Firebase fb = FirebaseClient.Instance.getFirebaseRef()
                        .child("group_conversation_names")
                        .child(appname)
                        .child(username);
                // Removes every group name stored for this app and user in one call.
                fb.removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    @Override
    public Future<Boolean> groupConversationNameExists(final String id){
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The single-value listener answers through a Firebase callback, so this task
                // waits on the awaiter until onDataChange or onCancelled reports.
                final ResultAwaiter<Boolean> resultAwaiter = new ResultAwaiter<>();
                FirebaseClient.Instance.getFirebaseRef()
                        .child("group_conversation_names")
                        .child("texber")
                        .child(username)
                        .child(id)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // the stored value is the name itself, so only check for its presence
                            resultAwaiter.setResult(dataSnapshot.exists());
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
                // Returns the boolean set in onDataChange, or throws the exception stored by
                // onCancelled, which reaches the caller through Future.get() as an
                // ExecutionException.
                return resultAwaiter.awaitResult();
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }
}
