/*
 * Owns the one shared Firebase connection that the repositories reach through getFirebaseRef().
 * initialize() configures the library, opens the root reference and subscribes to the app's
 * sign-in events. A sign-in starts a background Firebase sign-in with the app's token, retried
 * with doubling delays, and a sign-out drops Firebase auth. Queries registered here are kept under
 * random tokens. Their listeners are detached when Firebase auth is lost and reattached when it is
 * regained. A reference count decides when the connection as a whole goes online or offline.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.droidutils.auth.MDRSAuthEvent;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.ThreadUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;

import java.util.AbstractMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class FirebaseClient implements Firebase.AuthStateListener {
    private static final String TAG = FirebaseClient.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    /**
     * Counts goOnline() calls not yet matched by goOffline(). It is atomic so callers on different
     * threads count correctly.
     */
    private AtomicInteger mFirebaseOnlineCounter = new AtomicInteger();
    /**
     * Created in initialize(), so initialize() must run before any listener is registered or
     * unregistered.
     */
    private ConcurrentHashMap<String, FirebaseListenerContainer> mListenerMap;
    private Firebase mFirebaseRef;
    /**
     * Set while an authenticateBlocking pass runs and cleared before each return or retry. It is
     * only touched inside that synchronized method.
     */
    private boolean mAuthenticating;

    public static final FirebaseClient Instance = new FirebaseClient();

    private FirebaseClient() {
    }

    public Firebase getFirebaseRef() {
        return mFirebaseRef;
    }

    /**
     * Persistence, log level and auth server are set on the default config before the first
     * Firebase reference is created, because the library applies config changes only before then.
     */
    public void initialize() {
        Firebase.setAndroidContext(AppDelegate.getInstance().getApplicationContext());
        String firebaseUrl = AppDelegate.getInstance().getString(R.string.firebase_url);
        Firebase.getDefaultConfig().setPersistenceEnabled(true);
        Firebase.getDefaultConfig().setLogLevel(com.firebase.client.Logger.Level.DEBUG);
        Firebase.getDefaultConfig().setAuthenticationServer(firebaseUrl);
        mFirebaseRef = new Firebase(firebaseUrl);
        mListenerMap = new ConcurrentHashMap<>();
        // Registering delivers the last posted sticky MDRSAuthEvent, if any, so a user who is
        // already signed in starts Firebase auth from here.
        EventBus.getDefault().register(this);
        mFirebaseRef.addAuthStateListener(this);
    }

    /**
     * Counts its callers: the first one takes Firebase online, and goOffline() takes it offline
     * when the last one has gone.
     */
    public void goOnline() {
        if (mFirebaseOnlineCounter.incrementAndGet() == 1) {
            Firebase.goOnline();
        }
    }

    public void goOffline() {
        // Calls must pair with goOnline(). After two goOnline() calls and one goOffline(), the
        // count is 1 and Firebase stays online; only the second goOffline() reaches 0.
        if (mFirebaseOnlineCounter.decrementAndGet() == 0) {
            Firebase.goOffline();
        }
    }

    public String registerListener(Query query, Object listener) {
        // The caller keeps this random token and passes it to unregisterListener later.
        String token = UUID.randomUUID().toString();
        FirebaseListenerContainer listenerContainer = new FirebaseListenerContainer();
        listenerContainer.setQuery(query);
        // Only child and value listeners are attached; any other object is stored with its query
        // and nothing attached.
        if (listener instanceof ChildEventListener) {
            ChildEventListener childEventListener = (ChildEventListener) listener;
            query.addChildEventListener(childEventListener);
            listenerContainer.setChildEventListener(childEventListener);
        } else if (listener instanceof ValueEventListener) {
            ValueEventListener valueEventListener = (ValueEventListener) listener;
            query.addValueEventListener(valueEventListener);
            listenerContainer.setValueEventListener(valueEventListener);
        }
        mListenerMap.put(token, listenerContainer);
        return token;
    }

    public void unregisterListener(String token) {
        // An unknown or already removed token is only logged.
        if (!mListenerMap.containsKey(token)) {
            logger.e(new Exception("Token " + token + " doesnt exist in listener map"));
        } else {
            FirebaseListenerContainer container = mListenerMap.get(token);
            container.removeListeners();
            mListenerMap.remove(token);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMDRSAuthEvent(MDRSAuthEvent event) {
        // Runs for the sticky event at registration and for each later one. Signing in does not
        // force a token refresh on this first attempt.
        if(event.isAuthenticated()) {
            authenticate(false);
        } else {
            logger.d("signing out.");
            // unauth() makes Firebase call onAuthStateChanged with null, which detaches every
            // listener and skips reauth if MDRSAuthPreferences also reports the user signed out.
            mFirebaseRef.unauth();
        }
    }

    /**
     * Called on the main thread, so it takes no lock: authenticateBlocking holds the instance lock
     * while it waits for Firebase's callback, which comes on the main thread.
     */
    private void authenticate(final boolean forceRefreshToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                authenticateBlocking(0, forceRefreshToken);
            }
        }).start();
    }

    /**
     * Java monitors are reentrant, so the retry calls below re-enter this method on the same
     * thread while it still holds the lock. delaySeconds is the previous attempt's wait, or 0 on
     * the first call.
     */
    private synchronized void authenticateBlocking(int delaySeconds, final boolean forceRefreshToken) {
        if (mAuthenticating) {
            logger.d("previous authenticate is in progress");
            return;
        }
        if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("user signout while we are trying to reauth them.");
            return;
        }
        mAuthenticating = true;

        // Trace: the first call turns 0 into 10, and each retry passes its value back in, so the
        // waits run 10, 20, 40, 80 seconds and keep doubling.
        if (delaySeconds == 0) {
            delaySeconds = 10;
        } else {
            delaySeconds *= 2;
        }

        if (forceRefreshToken) {
            boolean result = MDRSTokenAuthenticator.authenticateWithRefreshToken();
            // If the refresh fails while the user is still signed in, wait and retry. If the user
            // has signed out (a refused refresh signs out), there is no token to sign in with.
            if (!result && MDRSAuthPreferences.Instance.isAuthenticated()) { //authentication failed for another reason. Retry
                logger.d("force refresh token failed, retrying in " + delaySeconds + " seconds");
                ThreadUtils.sleep(delaySeconds);
                // Cleared before the retry; otherwise the in-progress check at the top would make
                // the retry return at once.
                mAuthenticating = false;
                authenticateBlocking(delaySeconds, true);
                return;
            }
            if (!result) {
                logger.d("user signout while we are trying to reauth them.");
                mAuthenticating = false;
                return;
            }
        }

        // Read after any forced refresh, so Firebase receives the newly stored token.
        final String authToken = MDRSAuthPreferences.Instance.getAuthToken();
        final ResultAwaiter<Boolean> resultAwaiter = new ResultAwaiter<>();
        // With the largest int as the timeout, this thread stays in the lock until one of the two
        // callbacks reports.
        resultAwaiter.setTimeoutSeconds(Integer.MAX_VALUE);
        mFirebaseRef.authWithCustomToken(authToken, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                logger.d("Firebase auth successful for " + authData.getUid());
                // Reattach every stored listener, because onAuthStateChanged detached them all
                // when auth was lost. keySet() is called through AbstractMap so that it links on
                // Android versions whose ConcurrentHashMap has no KeySetView.
                Set<String> listenerTokens = ((AbstractMap<String, FirebaseListenerContainer>) mListenerMap).keySet();
                for(String listenerToken : listenerTokens) {
                    FirebaseListenerContainer listenerContainer = mListenerMap.get(listenerToken);
                    listenerContainer.addListeners();
                }
                // The waiting thread is released only after every listener has been reattached.
                resultAwaiter.setResult(true);
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                // The error is thrown from awaitResult, which sends control to the retry below
                // with a forced token refresh.
                resultAwaiter.setException(firebaseError.toException());
            }
        });

        try {
            resultAwaiter.awaitResult();
            mAuthenticating = false;
        } catch (Exception e) {
            logger.d("failed auth, retrying in " + delaySeconds + " seconds");
            ThreadUtils.sleep(delaySeconds);
            mAuthenticating = false;
            authenticateBlocking(delaySeconds, true);
        }
    }

    @Override
    public void onAuthStateChanged(AuthData authData) {
        logger.d("AuthState changed, authData = "+authData);
        // A null authData means Firebase auth was lost, through unauth() or an expired token.
        // Listeners are detached but stay in the map so that onAuthenticated can reattach them.
        if(authData == null) {
            Set<String> listenerTokens = ((AbstractMap<String, FirebaseListenerContainer>) mListenerMap).keySet();
            for(String listenerToken : listenerTokens) {
                FirebaseListenerContainer listenerContainer = mListenerMap.get(listenerToken);
                listenerContainer.removeListeners();
            }
            // The user is still signed in to the app, so only Firebase auth was lost. Sign in
            // again with a refreshed token on a new thread.
            if (MDRSAuthPreferences.Instance.isAuthenticated()) {
                authenticate(true);
            }
        }
    }
}
