/*
 * Callback interface a repository calls with each send-SMS task it delivers.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.models.SendSmsTask;

public interface SendSmsTaskListener {
    void onNewSendSmsTask(SendSmsTask task);
}
