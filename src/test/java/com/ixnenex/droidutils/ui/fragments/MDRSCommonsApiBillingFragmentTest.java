/*
 * Drives MDRSCommonsApiBillingFragment inside MainActivity under Robolectric, with Google Play
 * billing answered by host.PlayBillingStandIn bound to the application. Each test starts the
 * activity, optionally with promo SKUs in its intent, taps a row of the SKU list and lets Play end
 * the buy flow. It then checks the list, the dialog shown, whether the activity finishes and, for
 * a paid purchase, what the commons backend logged. The plain PlayBillingStandIn ends a purchase
 * unpaid; paidPlay returns a completed purchase.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.sms_over_xmpp.MainActivity;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import host.PlayBillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDRSCommonsApiBillingFragmentTest {

    /**
     * Overrides the purchase result with a successful one: RESPONSE_CODE 0 and INAPP_PURCHASE_DATA
     * JSON that echoes the package, the bought sku as productId and the developer payload.
     * JSONObject.put throws a checked JSONException, which is rethrown unchecked.
     */
    private final PlayBillingStandIn paidPlay = new PlayBillingStandIn(RuntimeEnvironment.getApplication()) {
        @Override
        protected Intent purchaseResult(String packageName, String sku, String developerPayload) {
            try {
                String purchaseData = new JSONObject().put("orderId", "GPA.1").put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", 1500).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", "token-1").toString();
                return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private static BillingSku sku(String sku, int displayOrder) {
        // Only the sku string and displayOrder vary; every other argument is the same for each
        // promo SKU.
        return new BillingSku(sku, "inapp", sku, "", sku + " description", "$1.00", displayOrder, true);
    }

    private MainActivity start(PlayBillingStandIn play, BillingSku... promoSkus) throws Exception {
        play.bindFor(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without promo SKUs the extra is left out, and the fragment shows the application's own
        // SKU list instead.
        if (promoSkus.length > 0) {
            intent.putExtra(MDRSCommonsApiBillingFragment.EXTRA_PROMO_BILLING_SKU_ARRAY, promoSkus);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() runs the activity up to resumed; idling the main looper then runs the work it
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void buy(MainActivity activity, PlayBillingStandIn play, int position) throws Exception {
        ListView list = activity.findViewById(R.id.skus_list_view);
        list.performItemClick(null, position, position);
        // completePurchase is retried, with the main looper idled between tries, until it returns
        // true or 30 seconds pass.
        TestSupport.idleUntil(() -> play.completePurchase(activity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null when the latest dialog has no view with that id.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void promoSkusAreListedAsGiven() throws Exception {
        MainActivity activity = start(new PlayBillingStandIn(RuntimeEnvironment.getApplication()),
                sku("promo_b", 2), sku("promo_a", 1));
        ListView list = activity.findViewById(R.id.skus_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // promo_b has displayOrder 2 yet stays first, so promo SKUs keep the order they were
        // passed in.
        assertEquals("promo_b", ((BillingSku) list.getAdapter().getItem(0)).getSku());
        assertEquals("promo_a", ((BillingSku) list.getAdapter().getItem(1)).getSku());
    }

    @Test
    public void noSkusShowsTheErrorAndFinishes() throws Exception {
        // Empties the application's SKU list so there is nothing to offer.
        AppDelegateBase.getInstance().getMdrsApplication().getBillingSkus().clear();
        MainActivity activity = start(new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        assertEquals("Billing is not setup for this application.", dialogText(android.R.id.message));
        // The activity finishes only once the error is acknowledged with the positive button.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseOfTheOnlySkuFinishes() throws Exception {
        PlayBillingStandIn play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
        MainActivity activity = start(play, sku("pro_monthly", 1));
        buy(activity, play, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPurchaseIsSavedAtTheBackendAndThanked() throws Exception {
        // A null auth token with a valid refresh token; refreshing here gets a real auth token
        // before the payment is sent.
        TestSupport.storeCredentials(null, TestSupport.REFRESH_TOKEN);
        assertTrue(TestSupport.inBackground(MDRSTokenAuthenticator::authenticateWithRefreshToken));
        MainActivity activity = start(paidPlay);
        // Without promo SKUs, row 0 is the first SKU of the application's list.
        buy(activity, paidPlay, 0);
        TestSupport.idleUntil(() -> "Thank you!".equals(dialogText(android.support.v7.appcompat.R.id.alertTitle)));
        // pro_monthly, at the Play stand-in's price, not the backend's
        String backendLog = new String(Files.readAllBytes(Paths.get("target/stand-ins/commons-backend.log")));
        // The whole log is the failure message, so a failed check shows what did reach the
        // backend.
        assertTrue(backendLog, backendLog.contains("\"sku\":\"pro_monthly\"") && backendLog.contains("\"paidAmount\":\"$2.49\""));
    }

    @Test
    public void paymentTheBackendRefusesShowsTheError() throws Exception {
        // An auth token the backend refuses and no refresh token, so the payment cannot be saved
        // and the error dialog appears with the activity still open.
        TestSupport.storeCredentials("not-a-token", null);
        MainActivity activity = start(paidPlay);
        buy(activity, paidPlay, 0);
        TestSupport.idleUntil(() -> "Error".equals(dialogText(android.support.v7.appcompat.R.id.alertTitle)));
        assertFalse(activity.isFinishing());
    }
}
