package com.ixnenex.droidutils.api.mdrscommons;

import java.util.List;

/**
 * What the commons backend knows of an app: its name, colours and billing setup.
 */
public class MDRSApplication {

    private String displayName;
    private List<BillingSku> billingSkus;
    private String billingDeveloperPayload;
    private ApplicationColors applicationColors;

    public String getDisplayName() {
        return displayName;
    }

    public List<BillingSku> getBillingSkus() {
        return billingSkus;
    }

    public String getBillingDeveloperPayload() {
        return billingDeveloperPayload;
    }

    public ApplicationColors getApplicationColors() {
        return applicationColors;
    }

    public static class ApplicationColors {

        /**
         * A colour string that android.graphics.Color.parseColor reads, e.g. "#3F51B5".
         */
        private String primaryColor;

        public String getPrimaryColor() {
            return primaryColor;
        }
    }
}
