/*
 * Drives taps and timers on served banners and checks what each opens, removes or requests. show
 * swaps in a view together with its host and a fresh listener, load waits for "loaded", openedUrl
 * reads the next intent Robolectric recorded from the host, and requestsAfter moves the main
 * looper's clock and then gives the server up to 50 × 20 ms = 1 s to see the request. Timer checks
 * step the clock in pieces, so that a refresh is seen to land exactly at its delay and not before.
 */
package ad.labs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.labs.sdk.utils.OverlayUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Taps and timers on banners that the stand-in served: click, close, logo, refresh and overlays. */
@RunWith(RobolectricTestRunner.class)
public class InteractionTest extends ServerTest {
    private Activity host;
    private AdView adView;
    private RecordingListener listener;

    @Before
    public void setUp() {
        // Also called again partway through a test to start over with a new host.
        show(new AdView(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    private void show(AdView view) {
        adView = view;
        // The host is taken from the view's context, so a subclass of AdView built on the current
        // host works too.
        host = (Activity) view.getContext();
        listener = new RecordingListener();
        adView.setOnAdRequestListener(listener);
        host.setContentView(adView);
    }

    private void load(String appId) throws InterruptedException {
        adView.loadAd(appId);
        // Waits for "loaded" itself; a failure call alone does not end the wait.
        await(() -> listener.calls.contains("loaded"));
    }

    /** The url of the next Activity started from the host, which is the site that was opened. */
    private String openedUrl() {
        // Each call takes the next recorded intent, so every opened site is read once; it gives
        // null when nothing was started.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Lets the given time pass on the main looper and counts the requests that reached the server. */
    private static int requestsAfter(long seconds) throws InterruptedException {
        int before = server.requests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Requests travel on another thread, so a refresh may reach the server only after the
        // looper has run it; when none comes, the count is returned unchanged after one second.
        for (int i = 0; i < 50 && server.requests() == before; i++) {
            Thread.sleep(20);
        }
        return server.requests();
    }

    @Test
    public void clickWithoutConfirmationOpensUrl() throws Exception {
        load("banner-image");
        adView.performClick();
        assertEquals("[loaded, click]", listener.calls.toString());
        assertEquals("http://shop.example/spring-sale", openedUrl());
    }

    @Test
    public void clickWithConfirmationShowsOverlayThatClosesOrOpensUrl() throws Exception {
        load("banner-text");
        adView.performClick();
        assertEquals("[loaded, click]", listener.calls.toString());
        // Confirmation puts an overlay on top as a fourth child instead of opening the site; its
        // go button opens the url, its close button removes it, and another click adds it again.
        assertEquals(4, adView.getChildCount());
        View overlay = adView.getChildAt(3);
        overlay.findViewById(R.id.btnGoto).performClick();
        assertEquals("http://coffee.example/", openedUrl());
        overlay.findViewById(R.id.btnClose).performClick();
        assertEquals(3, adView.getChildCount());
        adView.performClick();
        assertEquals(4, adView.getChildCount());
    }

    @Test
    public void listItemsClickThrough() throws Exception {
        load("banner-list");
        LinearLayout list = adView.findViewById(R.id.llBanners);
        list.getChildAt(0).performClick();
        assertEquals("http://shop.example/spring-sale", openedUrl());
        int children = adView.getChildCount();
        list.getChildAt(1).performClick();
        // The overlay is added after the existing children, so its index equals the count taken
        // before the click.
        View overlay = adView.getChildAt(children);
        overlay.findViewById(R.id.btnGoto).performClick();
        assertEquals("http://sailing.example/", openedUrl());
        overlay.findViewById(R.id.btnClose).performClick();
        assertEquals(children, adView.getChildCount());
    }

    @Test
    public void closeHidesBannerAndFinishesHostOfFullscreenBanner() throws Exception {
        load("banner-image");
        // On a small banner close hides and empties the view but keeps the host and stops
        // refreshing, so no request comes in 20 s; on a fullscreen banner it also finishes the
        // host.
        adView.getChildAt(2).performClick();
        assertEquals("[loaded, close]", listener.calls.toString());
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(0, adView.getChildCount());
        assertEquals(false, host.isFinishing());
        assertEquals(server.requests(), requestsAfter(20));

        setUp();
        load("banner-fullscreen");
        adView.getChildAt(2).performClick();
        assertEquals("[loaded, close]", listener.calls.toString());
        assertTrue(host.isFinishing());
    }

    @Test
    public void logoWidensOnFirstTapAndOpensPromoSiteOnSecond() throws Exception {
        load("banner-image");
        // The first tap widens the logo to the full size without opening anything; the second
        // opens the promo site and narrows it back.
        View logo = adView.getChildAt(1);
        int playWidth = logo.getLayoutParams().width;
        logo.performClick();
        assertEquals(host.getResources().getDimensionPixelSize(R.dimen.btn_small_adlabs_full_w), logo.getLayoutParams().width);
        assertNull(shadowOf(host).getNextStartedActivity());
        logo.performClick();
        assertEquals("http://m.promo-sdk.example/", openedUrl());
        assertEquals(playWidth, logo.getLayoutParams().width);
    }

    @Test
    public void smallBannerRefreshesAfterDefaultOrSetDelayUntilPaused() throws Exception {
        // With no delay set the refresh comes after 10 s: none at 9 s, one at 10 s. After
        // setAdShowDelay(3000) and that refresh's answer, the next one comes 3 s later, none at 2
        // s and one at 3 s; after pause nothing comes in 20 s.
        load("banner-text");
        int first = server.requests();
        assertEquals(first, requestsAfter(9));
        assertEquals(first + 1, requestsAfter(1));
        adView.setAdShowDelay(3000);
        await(() -> listener.calls.size() == 2);
        assertEquals(first + 1, requestsAfter(2));
        assertEquals(first + 2, requestsAfter(1));
        await(() -> listener.calls.size() == 3);
        adView.pause();
        assertEquals(first + 2, requestsAfter(20));
    }

    @Test
    public void bannersOwnDelayWinsAndMediationDoesNotRefresh() throws Exception {
        // The image banner's own 15 s delay beats the 3 s set here: no request at 14 s, one at 15
        // s.
        adView.setAdShowDelay(3000);
        load("banner-image");
        int first = server.requests();
        assertEquals(first, requestsAfter(14));
        assertEquals(first + 1, requestsAfter(1));
        await(() -> listener.calls.size() == 2);
        adView.pause();

        // An AdView with isMediation set, made through an instance initializer, sends no refresh
        // in 20 s.
        show(new AdView(host) {
            { isMediation = true; }
        });
        load("banner-text");
        assertEquals(server.requests(), requestsAfter(20));
    }

    @Test
    public void overlayUtilsOverlayShowsAndItsButtonsCloseItOrOpenUrl() {
        // Built straight from OverlayUtils; closing it takes it out of its parent.
        View overlay = new OverlayUtils(host, adView).createOverlay("http://travel.example/islands");
        adView.addView(overlay);
        overlay.findViewById(R.id.btnGoto).performClick();
        assertEquals("http://travel.example/islands", openedUrl());
        overlay.findViewById(R.id.btnClose).performClick();
        assertNull(overlay.getParent());
    }
}
