/*
 * Storage contract for group conversation names keyed by id; every call returns a Future, and the
 * existence check resolves to a Boolean.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import java.util.concurrent.Future;

public interface GroupConversationNamesRepository {
    Future saveGroupConversationName(String id, String name);

    Future deleteGroupConversationNames(String appname, String username);

    Future<Boolean> groupConversationNameExists(String id);
}
