/*
 * Tests AdView loading banners from the ad server: image, text and list banners, the secret
 * carried from one answer into the next request, a restore from the saved answer without any
 * request, failure for an unknown id or a stopped server, and an empty banner list. Each test gets
 * a fresh host Activity and AdView, and a RecordingListener whose calls list the test compares as
 * a string.
 */
package ad.labs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends ServerTest {
    private Activity host;
    private AdView adView;
    private RecordingListener listener;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        adView = newAdView();
    }

    /**
     * Replaces the listener field as well, so later checks read the new view's calls.
     */
    private AdView newAdView() {
        AdView view = new AdView(host);
        listener = new RecordingListener();
        view.setOnAdRequestListener(listener);
        host.setContentView(view);
        return view;
    }

    private void load(String appId) throws InterruptedException {
        adView.loadAd(appId);
        // Ends on the first listener call of any kind, success or failure.
        await(() -> !listener.calls.isEmpty());
    }

    /** Width of the picture that the image loader fetched from the stand-in into the view. */
    private static int servedBitmapWidth(ImageView image) throws InterruptedException {
        // The image loader fetches in the background, so the picture is waited for before its
        // width is read.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void imageBannerShowsServedImageAndSendsDeviceFactsAndSecret() throws Exception {
        // The secret is static and shared by every test in the process, so an earlier test may
        // already have set it; the first request must carry that value, or "" when there is none.
        String earlierSecret = ad.labs.sdk.api.ResponseParser.getSecret();
        load("banner-image");
        assertEquals("[loaded]", listener.calls.toString());
        ImageView image = (ImageView) adView.getChildAt(0);
        assertEquals(320, servedBitmapWidth(image));
        assertEquals(3, adView.getChildCount());
        assertEquals(Build.MODEL, server.lastForm().get("device_model"));
        assertEquals(earlierSecret == null ? "" : earlierSecret, server.lastForm().get("secret"));

        // The saved answer holds the secret from the first response, and the second request must
        // send exactly that.
        String firstSecret = new org.json.JSONObject(ad.labs.sdk.utils.PreferenceUtils.getResponse(host)).getString("secret");
        listener.calls.clear();
        load("banner-image");
        assertEquals(firstSecret, server.lastForm().get("secret"));
    }

    @Test
    public void textBannerTakesTextAndColoursFromTheServer() throws Exception {
        load("banner-text");
        assertEquals("[loaded]", listener.calls.toString());
        TextView text = adView.findViewById(R.id.tvAdText);
        assertEquals("Fresh coffee, two streets away", text.getText().toString());
        // Compared as ARGB, fully opaque.
        assertEquals(0xFFFFEB3B, text.getCurrentTextColor());
        ImageView image = adView.findViewById(R.id.ivAdImage);
        assertEquals(50, servedBitmapWidth(image));
    }

    @Test
    public void severalBannersShowAsList() throws Exception {
        load("banner-list");
        assertEquals("[loaded]", listener.calls.toString());
        LinearLayout list = adView.findViewById(R.id.llBanners);
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void restoreFromCacheShowsSavedAnswerWithoutRequest() throws Exception {
        load("banner-text");
        int requests = server.requests();
        // A fresh view restores the saved answer at once: "loaded" is there without a wait, and
        // the request count is unchanged.
        adView = newAdView();
        adView.restoreAdFromCache();
        assertEquals("[loaded]", listener.calls.toString());
        assertEquals(requests, server.requests());
        assertNotNull(adView.findViewById(R.id.tvAdText));
    }

    @Test
    public void unknownAppIdOrServerDownReportsFailure() throws Exception {
        load("no-such-app");
        assertEquals("[failed]", listener.calls.toString());
        assertEquals(0, adView.getChildCount());

        server.stop();
        try {
            listener.calls.clear();
            load("banner-image");
            assertEquals("[failed]", listener.calls.toString());
        } finally {
            // Restarted in finally, so later tests get a server even when an assertion above
            // fails.
            server = AdServer.start();
        }
    }

    @Test
    public void emptyBannerListChangesNothing() throws Exception {
        adView.loadAd("banner-empty");
        int before = server.requests();
        // The wait also asks for a shown child, which an empty list should never give, so it lasts
        // until await stops waiting; the asserts then check that nothing was shown and no listener
        // call came.
        await(() -> server.requests() > before && adView.getChildCount() > 0);
        assertTrue(listener.calls.isEmpty());
        assertFalse(adView.getChildCount() > 0);
    }
}
