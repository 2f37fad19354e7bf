/*
 * Shows the purchasable billing SKUs in a list and runs an in-app purchase through the Play Store
 * billing service, then records the payment with the backend API. The view setup binds the billing
 * service under a progress dialog, and once it connects the list is filled with the SKUs to offer.
 * A tap looks up the live price on a worker thread, then starts the Play purchase screen on the UI
 * thread. The purchase result builds a Payment that is saved on another worker thread, and a
 * success dialog closes the activity. The requested SKU and looked-up price are shared across
 * these steps and cleared after each result.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.IntegerUtils;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.billing.MDRSPaymentUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.DrawableUtils;
import com.ixnenex.droidutils.ui.FragmentBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Response;

public class MDRSCommonsApiBillingFragment extends FragmentBase implements AdapterView.OnItemClickListener {

    private final static String TAG = MDRSCommonsApiBillingFragment.class.getSimpleName();
    private final static Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private final static AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();
    /**
     * Tags the purchase intent so onActivityResult can tell the billing result apart from other
     * results.
     */
    private static final int BILLING_REQUEST_CODE = 1001;
    /**
     * Play billing reports success as 0; onActivityResult also uses it as the default when the
     * result carries no response code.
     */
    private static final int BILLING_RESPONSE_CODE_SUCCESS = 0;

    private ListView mListView;
    private IInAppBillingService mBillingService;
    private Adapter mAdapter;
    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();
    private MDRSCommonsApi mMDRSCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();

    /**
     * Formatted price string from the Play Store SKU details, written on the purchase worker
     * thread and read in onActivityResult; stays null when the lookup fails.
     */
    private String mPaidAmount;
    /**
     * Promotional SKUs passed in the fragment arguments; when present and non-empty they replace
     * the application's own SKU list.
     */
    private BillingSku[] mPromoBillingSkus;

    public static final String EXTRA_PROMO_BILLING_SKU_ARRAY = "promo_billing_sku_array";

    private ServiceConnection mBillingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Closes the progress dialog opened in bindBillingService, so it stays up until the
            // service is connected.
            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            // The list is filled only after binding, so every item a user can tap has a live
            // billing service behind it.
            onBillingReady();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundles hand back parcelable arrays as Parcelable[], which cannot be cast to
        // BillingSku[] as a whole, so each element is cast one by one.
        Parcelable[] billingSkusParcelables = (Parcelable[]) getArgument(EXTRA_PROMO_BILLING_SKU_ARRAY);
        if (billingSkusParcelables != null) {
            mPromoBillingSkus = new BillingSku[billingSkusParcelables.length];
            for (int i = 0; i < billingSkusParcelables.length; i++) {
                mPromoBillingSkus[i] = (BillingSku) billingSkusParcelables[i];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mdrs_commons_api_billing_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ListView) findViewById(R.id.skus_list_view);
        mAdapter = new Adapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Binding here means the SKU list appears only once both the view and the service exist.
        bindBillingService();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return "Upgrade to PRO";
    }

    @Override
    protected void updateUI() {
        super.updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the connection made in onViewCreated.
        unbindBillingService();
    }

    private void bindBillingService() {
        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait...");

        // The explicit Play Store package is set because Android requires service intents to name
        // their target package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mBillingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBillingService() {
        // mBillingService is null before connection and after onServiceDisconnected; in those
        // cases no unbind call is made.
        if(mBillingService != null)
            getActivity().unbindService(mBillingServiceConnection);
    }

    /**
     * True when the screen offers exactly one SKU; onActivityResult uses it to close the screen
     * after a cancelled or failed purchase, since there is nothing else to pick.
     */
    private boolean singlePurchase() {
        return getEnabledBillingSkus().size() == 1;
    }

    /**
     * Promotional SKUs are returned exactly as given, unfiltered and unsorted. Otherwise only
     * enabled application SKUs are kept and sorted by ascending display order, e.g. orders 3, 1, 2
     * come out as 1, 2, 3. The result is an empty list, never null, when nothing qualifies.
     */
    private List<BillingSku> getEnabledBillingSkus() {
        List<BillingSku> enabledSkus = new ArrayList<>();
        if (mPromoBillingSkus != null && mPromoBillingSkus.length > 0) {
            for (BillingSku sku : mPromoBillingSkus) {
                enabledSkus.add(sku);
            }
        }
        else {
            List<BillingSku> billingSkus = mMDRSApplication.getBillingSkus();
            if (billingSkus != null) {
                for (BillingSku billingSku : billingSkus) {
                    if (billingSku.isEnabled()) {
                        enabledSkus.add(billingSku);
                    }
                }
            }
            Collections.sort(enabledSkus, new Comparator<BillingSku>() {
                @Override
                public int compare(BillingSku lhs, BillingSku rhs) {
                    return IntegerUtils.compare(lhs.getDisplayOrder(), rhs.getDisplayOrder());
                }
            });
        }
        return enabledSkus;
    }

    private void onBillingReady() {
        List<BillingSku> billingSkus = getEnabledBillingSkus();
        // The list is never null here, so an empty list is the only failing case; the error
        // dialog's button closes the activity.
        if (billingSkus != null && billingSkus.size() == 0) {
            logger.e(new Exception("no billingskus found for the app."));
            DialogUtils.showErrorOnUIThread(getActivity(), "Billing is not setup for this application.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getBaseActivity().finish();
                }
            });
        }
        else {
            mAdapter.addAll(billingSkus);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the Play billing API (version 3) for the details of this one SKU and keeps the price
     * field of the first returned entry. It makes a blocking service call, so it runs on the
     * purchase worker thread. Failures are only logged and leave mPaidAmount unchanged, so the
     * configured price is used later.
     */
    private void updatePriceFromPlayStore(BillingSku billingSku) {
        ArrayList<String> querySkus = new ArrayList<String>();
        querySkus.add(billingSku.getSku());
        Bundle querySkusBundle = new Bundle();
        querySkusBundle.putStringArrayList("ITEM_ID_LIST", querySkus);
        try {
            Bundle skuDetails = mBillingService.getSkuDetails(3, ApplicationUtils.getPackageName(),
                    billingSku.getType(), querySkusBundle);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_CODE_SUCCESS) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList == null || responseList.size() == 0) {
                    logger.e(new Exception("unable to retrieve sku details from play store."));
                }
                else {
                    String responseJson = responseList.get(0);
                    JSONObject jsonSkuDetails = new JSONObject(responseJson);
                    // optString with a null default leaves mPaidAmount null when the details have
                    // no price field.
                    mPaidAmount = jsonSkuDetails.optString("price", null);
                }
            } else {
                logger.e(new Exception("unable to retrieve sku details, responsecode:" + response));
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Records the request, then looks up the price on a new thread before asking for the buy
     * intent on the UI thread, so the price is known before the purchase screen appears.
     */
    private void startPurchase(final BillingSku billingSku) {
        mAnalyticsProvider.recordAction("requested_billing", MapBuilder.newInstance().add("sku", billingSku.getSku()).build());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                updatePriceFromPlayStore(billingSku);
                // The fragment may be detached by the time the lookup finishes; then no purchase
                // screen is started.
                final Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Requests the buy intent for this SKU and type, passing the
                                // application's developer payload.
                                Bundle buyIntentBundle = mBillingService.getBuyIntent(3, ApplicationUtils.getPackageName(),
                                        billingSku.getSku(), billingSku.getType(), mMDRSApplication.getBillingDeveloperPayload());
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                // The purchase result comes back through onActivityResult with
                                // BILLING_REQUEST_CODE.
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
                            } catch (Exception e) {
                                // Clearing the request state lets a new item be tapped; the error
                                // dialog's button closes the activity.
                                mRequestedSku = null;
                                mPaidAmount = null;
                                logger.e(e);
                                DialogUtils.showErrorOnUIThread(activity, "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                });
                            }
                        }
                    });
                }
                }

        });
        thread.start();

        }

    /**
     * Non-null while a purchase is in progress; onItemClick ignores taps until onActivityResult or
     * the buy-intent failure clears it.
     */
    private BillingSku mRequestedSku;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Prevents a second purchase from starting while one is already running.
        if (mRequestedSku == null) {
            mRequestedSku = (BillingSku) mListView.getItemAtPosition(position);
            startPurchase(mRequestedSku);
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out, and it closes the
     * activity. The payment is reported to analytics only when an activity is available.
     */
    private void onSuccessfulPayment(Payment payment) {
        final Activity activity = getActivity();
        if(activity != null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Thank you!")
                    .setMessage("Your payment is successful. You are now a PRO user.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .show();
            mAnalyticsProvider.recordPayment(payment);
        }
    }
    /**
     * Posts the payment to the backend with the stored auth token, using a synchronous Retrofit
     * call on a new thread so the network request stays off the UI thread.
     */
    private void savePayment(final Payment payment) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String authToken = MDRSAuthPreferences.Instance.getAuthToken();
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                try {
                    Response<MDRSApiResponse<Payment>> paymentResponse = mMDRSCommonsApi.savePayment(authToken, payment).execute();
                    // Only a successful response leads to the thank-you dialog; it is shown on the
                    // UI thread and only if the fragment is still attached.
                    if(paymentResponse.isSuccess()) {
                        final Activity activity = getActivity();
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onSuccessfulPayment(payment);
                                }
                            });
                        }
                    }
                    else {
                        // The server's error body is read as text so the same message can go to
                        // the log and to analytics.
                        String error = paymentResponse.errorBody().string();
                        logger.e(new Exception(error));
                        mAnalyticsProvider.recordAction("payment_api_save_error", MapBuilder.newInstance().add("error", error).build());
                        DialogUtils.showErrorOnUIThread(getActivity(), "We are having trouble processing your payment.\n\n If you have already paid through the Google Play and believe you are receiving this message in error, please restore your purchases from the Settings screen.");
                    }
                }
                catch (Exception ex) {
                    logger.e(ex);
                    // Network or parsing failures are logged and reported the same way as an error
                    // response, with the same message to the user.
                    mAnalyticsProvider.recordAction("payment_api_save_error", MapBuilder.newInstance().add("error", ex.toString()).build());
                    DialogUtils.showErrorOnUIThread(getActivity(), "We are having trouble processing your payment.\n\n If you have already paid through the Google Play and believe you are receiving this message in error, please restore your purchases from the Settings screen.");
                }
                finally {
                    // Runs on every path, so the progress dialog opened at the start is always
                    // dismissed.
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }

        });
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILLING_REQUEST_CODE) {
            // A missing RESPONSE_CODE extra is treated as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_CODE_SUCCESS);
            if (responseCode == BILLING_RESPONSE_CODE_SUCCESS) {
                try {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    // prefer the Play Store price, fall back to the configured one
                    String paidAmount;
                    // For example, if the Play Store lookup failed and mPaidAmount is null, the
                    // configured SKU price is sent instead.
                    if(StringUtils.isBlank(mPaidAmount))
                        paidAmount = mRequestedSku.getPrice();
                    else
                        paidAmount = mPaidAmount;

                    // A SKU type of "subs", in any letter case, marks the payment as a
                    // subscription instead of a one-time purchase.
                    boolean subs = mRequestedSku.getType().equalsIgnoreCase("subs");
                    Payment payment = MDRSPaymentUtils.getPayment(purchaseData, paidAmount, subs);
                    savePayment(payment);
                }
                catch(Exception ex) {
                    logger.e(ex);
                    // Failures while reading the purchase data or building the Payment end here,
                    // before anything is sent to the backend.
                    DialogUtils.showErrorOnUIThread(getActivity(), "An error occured during your purchase. \n\nPlease contact us.");
                }
            }
            else {
                // On a cancelled or failed purchase the screen closes only when there was a single
                // option; otherwise the list stays so another SKU can be chosen.
                if(singlePurchase()) {
                    getBaseActivity().finish();

                }

            }
            // Cleared on every outcome, which lets onItemClick accept the next tap and drops the
            // price of the finished request.
            mRequestedSku = null;
            mPaidAmount = null;
        }
    }

    /**
     * Builds one list row per BillingSku, showing its HTML-formatted texts and an icon tinted with
     * the application's primary color.
     */
    private static final class Adapter extends ArrayAdapter<BillingSku> {

        private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

        private Adapter(Context context) {
            // The layout resource is 0 because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated from billing_sku_layout on every call.
            View view = View.inflate(getContext(), R.layout.billing_sku_layout, null);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);

            TextView skuTitle = (TextView) view.findViewById(R.id.skuTitle);
            TextView skuSubtitle = (TextView) view.findViewById(R.id.skuSubtitle);
            TextView skuDescription = (TextView) view.findViewById(R.id.skuDescription);
            BillingSku sku = getItem(position);
            // Name, description and subtitle are rendered as HTML, so markup in these SKU fields
            // shows as formatted text.
            skuTitle.setText(Html.fromHtml(sku.getName()));
            skuDescription.setText(Html.fromHtml(sku.getDescription()));

            // The subtitle row is hidden entirely when the SKU has no subtitle, so it takes no
            // space.
            if(!StringUtils.isBlank(sku.getSubtitle())) {
                skuSubtitle.setVisibility(View.VISIBLE);
                skuSubtitle.setText(Html.fromHtml(sku.getSubtitle()));
            }
            else {
                skuSubtitle.setVisibility(View.GONE);
            }
            // Color.parseColor throws IllegalArgumentException if the configured primary color is
            // not a valid color string; the parsed color tints the R.drawable.next21 icon.
            int primaryColor = Color.parseColor(mMDRSApplication.getApplicationColors().getPrimaryColor());
            ivIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.next21, primaryColor));
            return view;
        }
    }
}
