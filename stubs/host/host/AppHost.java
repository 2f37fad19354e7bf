/*
 * The app's host here: runs the app in Robolectric with the Play billing stand-in, and prints what
 * the launcher activity shows. With -Dbuy=N it then taps row N and ends Play's buy flow (unpaid).
 * Run through stubs/with-stand-ins.sh, as README.md says.
 */
package host;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.sms_over_xmpp.MainActivity;
import com.ixnenex.sms_over_xmpp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        PlayBillingStandIn play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
        play.bindFor(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle());
        ListView list = activity.findViewById(R.id.skus_list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder line = new StringBuilder("[" + i + "]");
            for (int id : new int[]{R.id.skuTitle, R.id.skuSubtitle, R.id.skuDescription}) {
                TextView text = row.findViewById(id);
                if (text.getVisibility() == View.VISIBLE) {
                    line.append(" | ").append(text.getText());
                }
            }
            System.out.println(line);
        }

        String buy = System.getProperty("buy");
        if (buy != null) {
            int position = Integer.parseInt(buy);
            list.performItemClick(null, position, adapter.getItemId(position));
            for (int i = 0; i < 100 && !play.completePurchase(activity); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== bought row " + position + " (unpaid); screen finishing: " + activity.isFinishing());
        }
    }
}
