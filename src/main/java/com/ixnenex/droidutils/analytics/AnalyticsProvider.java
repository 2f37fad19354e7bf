package com.ixnenex.droidutils.analytics;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.logging.Logger;

import java.util.Map;

/**
 * Records actions and payments. No analytics service is wired in: the records go to the log.
 */
public class AnalyticsProvider {

    private static final Logger logger = AppDelegateBase.getInstance().getLogger(AnalyticsProvider.class.getSimpleName());

    public void recordAction(String action, Map<String, String> attributes) {
        logger.d("action " + action + " " + attributes);
    }

    public void recordPayment(Payment payment) {
        logger.d("payment " + payment);
    }
}
