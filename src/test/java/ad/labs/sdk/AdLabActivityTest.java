/*
 * Runs AdLabActivity under Robolectric against the ad server and checks what it announces by
 * broadcast: a load for a served fullscreen banner, failure for an unknown id, close on the close
 * button or back, and the reuse of the saved answer on rotation without a new request. Whether a
 * broadcast is currently sticky is read by registering a null receiver, while broadcasts sent from
 * a given moment on are gathered by a live receiver. After destroy, the shadow's removed list must
 * name all four actions.
 */
package ad.labs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StickyRemovalShadow.class)
public class AdLabActivityTest extends ServerTest {

    /**
     * With a null receiver nothing is registered; the call only returns the current sticky intent
     * that matches, or null when there is none.
     */
    private static Intent sticky(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return RuntimeEnvironment.getApplication().registerReceiver(null, filter);
    }

    /**
     * setup runs create, start and resume, so the ad request is already under way when this
     * returns.
     */
    private static ActivityController<AdLabActivity> start(String adId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdLabActivity.class);
        intent.putExtra(AdLabActivity.AD_ID_EXTRA, adId);
        return Robolectric.buildActivity(AdLabActivity.class, intent).setup();
    }

    @Test
    public void showsServedBannerAndBroadcastsLoadUntilDestroyed() throws Exception {
        ActivityController<AdLabActivity> controller = start("banner-fullscreen");
        AdView adView = controller.get().findViewById(R.id.adView);
        assertNotNull(adView);
        // The load is sticky, so it is still there after the wait; the third of the three children
        // is the close button the close test taps.
        await(() -> sticky(AdLabActivity.LOAD_FULLSCREEN_ACTION) != null);
        assertNotNull(sticky(AdLabActivity.LOAD_FULLSCREEN_ACTION));
        assertEquals(3, adView.getChildCount());

        // Cleared first, so only removals made by this teardown count.
        StickyRemovalShadow.removed.clear();
        controller.pause().stop().destroy();
        assertTrue(StickyRemovalShadow.removed.containsAll(Arrays.asList(AdLabActivity.LOAD_FULLSCREEN_ACTION,
                AdLabActivity.REQUEST_FAILED_FULLSCREEN_ACTION, AdLabActivity.CLICK_FULLSCREEN_ACTION,
                AdLabActivity.CLOSE_FULLSCREEN_ACTION)));
    }

    /** The broadcasts of one action that arrive from now on. */
    private static List<Intent> receive(String action) {
        // Receivers registered on the application stay for the rest of the test; the list fills as
        // broadcasts are delivered on the main looper.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void rotationShowsSavedAnswerAgainWithoutRequest() throws Exception {
        // Registered before the activity starts, so its first load cannot be missed.
        List<Intent> loads = receive(AdLabActivity.LOAD_FULLSCREEN_ACTION);
        ActivityController<AdLabActivity> controller = start("banner-fullscreen");
        await(() -> loads.size() == 1);
        int requests = server.requests();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        AdLabActivity before = controller.get();
        // The same instance afterwards means the activity handles the change itself instead of
        // being recreated; a second load with an unchanged request count means it showed the saved
        // answer again.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, controller.get());
        assertEquals(2, loads.size());
        assertEquals(requests, server.requests());
    }

    @Test
    public void closeButtonAndBackBroadcastClose() throws Exception {
        List<Intent> closes = receive(AdLabActivity.CLOSE_FULLSCREEN_ACTION);
        AdLabActivity activity = start("banner-fullscreen").get();
        await(() -> sticky(AdLabActivity.LOAD_FULLSCREEN_ACTION) != null);
        ((AdView) activity.findViewById(R.id.adView)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, closes.size());

        AdLabActivity second = start("banner-fullscreen").get();
        // waits for its answer, which would otherwise land in the next test as that test's load
        await(() -> ((AdView) second.findViewById(R.id.adView)).getChildCount() > 0);
        // Back must take the same close path as the button and send a second close broadcast.
        second.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertEquals(2, closes.size());
    }

    @Test
    public void unknownAppIdBroadcastsRequestFailed() throws Exception {
        start("no-such-app");
        await(() -> sticky(AdLabActivity.REQUEST_FAILED_FULLSCREEN_ACTION) != null);
        assertNotNull(sticky(AdLabActivity.REQUEST_FAILED_FULLSCREEN_ACTION));
    }
}
