package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.ChildEventListener;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

/**
 * A query with the listener registered on it, so the listener can be detached and attached again.
 */
public class FirebaseListenerContainer {
    private Query query;
    private ChildEventListener childEventListener;
    private ValueEventListener valueEventListener;

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setChildEventListener(ChildEventListener childEventListener) {
        this.childEventListener = childEventListener;
    }

    public void setValueEventListener(ValueEventListener valueEventListener) {
        this.valueEventListener = valueEventListener;
    }

    /**
     * Attaches the listener once, however often it is called: a re-auth while auth was not lost
     * reattaches too.
     */
    public void addListeners() {
        removeListeners();
        if (childEventListener != null) {
            query.addChildEventListener(childEventListener);
        }
        if (valueEventListener != null) {
            query.addValueEventListener(valueEventListener);
        }
    }

    public void removeListeners() {
        if (childEventListener != null) {
            query.removeEventListener(childEventListener);
        }
        if (valueEventListener != null) {
            query.removeEventListener(valueEventListener);
        }
    }
}
