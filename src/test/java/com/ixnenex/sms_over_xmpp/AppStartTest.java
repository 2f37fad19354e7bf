/*
 * Starts MainActivity with no promo SKUs, so its list is filled from the backend's SKUs once that
 * reply is delivered on the main looper. It then checks the title and that each row shows the
 * expected title and subtitle in display order.
 */
package com.ixnenex.sms_over_xmpp;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.PlayBillingStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startListsTheBackendsEnabledSkusInDisplayOrder() throws Exception {
        new PlayBillingStandIn(RuntimeEnvironment.getApplication()).bindFor(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.skus_list_view);
        // The SKUs load asynchronously, so the list stays empty until the reply is delivered.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);

        assertEquals("Upgrade to PRO", activity.getTitle().toString());
        ListAdapter adapter = list.getAdapter();
        // Each pair is a row's title and subtitle; a null subtitle means the subtitle view must be
        // GONE rather than blank.
        String[][] expected = {
                {"PRO monthly", "Try it"}, {"PRO yearly", "Best value"}, {"PRO lifetime", null}};
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = adapter.getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.skuTitle)).getText().toString());
            TextView subtitle = row.findViewById(R.id.skuSubtitle);
            if (expected[i][1] == null) {
                assertEquals(View.GONE, subtitle.getVisibility());
            } else {
                assertEquals(expected[i][1], subtitle.getText().toString());
            }
        }
    }
}
