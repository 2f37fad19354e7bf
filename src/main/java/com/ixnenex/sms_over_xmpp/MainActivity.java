package com.ixnenex.sms_over_xmpp;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;

/**
 * The launcher activity: shows the billing screen, with this activity's intent extras as its
 * arguments.
 */
public class MainActivity extends AppCompatActivity {

    private static final String BILLING_FRAGMENT_TAG = "billing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = new MDRSCommonsApiBillingFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, BILLING_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * The fragment starts Play's buy flow through this activity, so its result arrives here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getFragmentManager().findFragmentByTag(BILLING_FRAGMENT_TAG).onActivityResult(requestCode, resultCode, data);
    }
}
