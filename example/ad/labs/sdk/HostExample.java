/*
 * The host app's part, run under Robolectric against the stand-in ad server:
 * (a) starts AdLabActivity with an ad_id extra and listens for its broadcasts, and
 * (b) shows an AdView in a plain host Activity and calls loadAd, lets a small banner refresh,
 * and shows the video banner in the AdLabVideoActivity that AdView starts.
 * It prints each broadcast and listener call and what the screen shows.
 * Run: mvn -q test -Dtest=HostExample
 */
package ad.labs.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExample extends ServerTest {
    /**
     * Counts every broadcast and listener call seen so far; each wait below takes a copy before
     * its step and waits for this to grow past it, so it must only ever go up.
     */
    private int events;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An IntentFilter matches an intent only if it lists all the intent's categories, so the
        // default category is added alongside the four actions.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AdLabActivity.LOAD_FULLSCREEN_ACTION, AdLabActivity.REQUEST_FAILED_FULLSCREEN_ACTION,
                AdLabActivity.CLICK_FULLSCREEN_ACTION, AdLabActivity.CLOSE_FULLSCREEN_ACTION}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getAction());
                events++;
            }
        }, filter);

        // The second id is one the server does not know, so that run ends in the failed broadcast
        // instead of a load.
        for (String adId : new String[] {"banner-fullscreen", "no-such-app"}) {
            System.out.println("== AdLabActivity with ad_id " + adId);
            Intent intent = new Intent(app, AdLabActivity.class).putExtra(AdLabActivity.AD_ID_EXTRA, adId);
            Activity activity = Robolectric.buildActivity(AdLabActivity.class, intent).setup().get();
            // Taken after setup, so the wait ends on the first broadcast this activity sends,
            // whatever its action.
            int before = events;
            await(() -> events > before);
            print(activity.findViewById(R.id.adView), "");
        }

        // Four of these end in a listener call; the video banner instead makes AdView finish the
        // host and start AdLabVideoActivity, which the wait below also accepts.
        for (String appId : new String[] {"banner-image", "banner-text", "banner-list", "no-such-app", "banner-video"}) {
            System.out.println("== AdView in a host Activity, loadAd(\"" + appId + "\")");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            AdView adView = new AdView(host);
            host.setContentView(adView);
            int before = events;
            adView.setOnAdRequestListener(new AdView.OnAdRequestListener() {
                @Override public void onAdLoaded() { say("onAdLoaded"); }
                @Override public void onAdClick() { say("onAdClick"); }
                @Override public void onAdClose() { say("onAdClose"); }
                @Override public void onAdRequestFailed() { say("onAdRequestFailed"); }
            });
            adView.loadAd(appId);
            await(() -> events > before || host.isFinishing());
            if (host.isFinishing()) {
                // Robolectric records the started intent instead of launching it, so the video
                // activity is built by hand from that intent.
                Intent started = shadowOf(host).getNextStartedActivity();
                System.out.println("host finished, started " + started.getComponent().getShortClassName());
                print(Robolectric.buildActivity(AdLabVideoActivity.class, started).setup().get().findViewById(R.id.videoContainer), "");
                continue;
            }
            print(adView, "");
            // Only the image banner carries a 15 s delay of its own; advancing the main looper's
            // clock by that much runs the posted refresh, and the wait then lasts until the new
            // answer's listener call.
            if (appId.equals("banner-image")) {
                System.out.println("-- 15 s later, the banner's own delay: AdView asks the server again");
                int shown = events;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                await(() -> events > shown);
            }
            // Stops this view's refresh timer so it sends no more requests during the later
            // rounds.
            adView.pause();
        }
    }

    /**
     * Besides printing, bumps the counter the waits read, so listener calls end a wait just as
     * broadcasts do.
     */
    private void say(String call) {
        System.out.println("listener: " + call);
        events++;
    }

    /** The view tree with texts, colours and image urls. */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Prints the raw layout values, so MATCH_PARENT shows as -1 and WRAP_CONTENT as -2, for
        // example "-1x-2".
        line.append(" ").append(view.getLayoutParams() == null ? "" : view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        if (view.getBackground() instanceof ColorDrawable) {
            // Eight hex digits with alpha first, so an opaque yellow prints as #FFFFEB3B.
            line.append(String.format(" background=#%08X", ((ColorDrawable) view.getBackground()).getColor()));
        } else if (view.getBackground() instanceof BitmapDrawable) {
            line.append(" background=picture");
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(String.format(" text=\"%s\" color=#%08X", text.getText(), text.getCurrentTextColor()));
        }
        if (view instanceof VideoView) {
            line.append(" video=").append(shadowOf((VideoView) view).getVideoURIString());
        }
        if (view instanceof ImageView) {
            // The loader's key for a pending load has a trailing "_<width>x<height>", which the
            // regex cuts, so "pic.png_320x50" prints as "pic.png"; with no pending load it prints
            // "loaded" when a drawable is set and "none" otherwise.
            String uri = ImageLoader.getInstance().getLoadingUriForView((ImageView) view);
            line.append(" image=").append(uri != null ? uri.replaceAll("_\\d+x\\d+$", "") : ((ImageView) view).getDrawable() != null ? "loaded" : "none");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
