/*
 * Stand-in for Google Play's billing service (the host's part, not the app's). bindFor() registers
 * it in Robolectric for the intent the billing screen binds. Prices come from its own list, and
 * every purchase comes back unpaid: Play's RESPONSE_CODE 1, the user cancelled.
 */
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("pro_monthly", "$2.49");
        PRICES.put("pro_yearly", "$11.99");
        PRICES.put("pro_lifetime", "$24.99");
    }

    private final Context mContext;
    private Intent mPurchaseResult;

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    public void bindFor(android.app.Application application) {
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindIntent.setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName("com.android.vending", PlayBillingStandIn.class.getName()), this);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (PRICES.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", PRICES.get(sku)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mPurchaseResult = purchaseResult(packageName, sku, developerPayload);
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    /**
     * What the buy flow hands back to the app.
     */
    protected Intent purchaseResult(String packageName, String sku, String developerPayload) {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    /**
     * Ends the buy flow the activity started: its result goes to the activity's onActivityResult.
     * Returns false while no buy flow has been started.
     */
    public boolean completePurchase(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null) {
            return false;
        }
        boolean paid = mPurchaseResult.getIntExtra("RESPONSE_CODE", 0) == 0;
        shadowOf(activity).callOnActivityResult(request.requestCode,
                paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, mPurchaseResult);
        return true;
    }
}
