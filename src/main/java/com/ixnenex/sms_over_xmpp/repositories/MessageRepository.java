/*
 * Storage contract for messages, conversation message maps and send-SMS tasks. Most methods are
 * scoped by app name and user name, and every method except the two listener calls returns a
 * Future the caller can wait on.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;

import java.util.List;
import java.util.concurrent.Future;

public interface MessageRepository {
    Future saveMessage(String appname, String username, Sms message);

    Future saveConversationMessage(String appname, String username, Sms message);

    Future saveMessages(String appname, String username, List<Sms> messages);

    Future saveConversationMessageMap(String appname, String username, String conversationId, String messageDate);

    Future deleteMessages(String appname, String username);

    Future deleteConversationMessageMap(String appname, String username);

    Future deleteSendSmsTasks(String appname, String username);

    /**
     * The Future yields the task; a status of 0 on it means it has not been processed yet.
     */
    Future<SendSmsTask> getSendSmsTaskById(String appname, String username, String id);

    Future updateSendSmsTaskStatus(String appname, String username, String id, int status, String statusDetails);

    /**
     * Takes only the task id, with no app name or user name scope.
     */
    Future deleteSendSmsTaskById(String taskId);

    Future deleteXmppResourceSyncInfo();

    Future updateMessageStatus(String conversationId, String messageId, int status, String statusDetails);

    /**
     * Returns the token that unregisterSendSmsTaskListener takes.
     */
    String registerSendSmsTaskListener(String appname, String username, SendSmsTaskListener listener);

    /**
     * Needs the token returned by registerSendSmsTaskListener, so callers must keep it.
     */
    void unregisterSendSmsTaskListener(String listenerToken);
}
