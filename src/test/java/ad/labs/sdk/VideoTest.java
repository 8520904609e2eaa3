/*
 * Follows the path from an AdView request to the video screen. A host Activity's AdView loads
 * "banner-video" from the local AdServer set up by ServerTest, and the Intent the host starts is
 * replayed into AdLabVideoActivity. Each test then drives the player through Robolectric's
 * ShadowVideoView, setting a 6000 ms duration and firing onPrepared by hand. It checks the
 * controls, the skip countdown, progress and completion overlay, and the logo, mostly by the
 * drawable resource each view shows. The last test skips the network and seeds a stored answer
 * directly.
 */
package ad.labs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.labs.sdk.utils.PreferenceUtils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** A FULLSCREEN_VIDEO answer from the stand-in, played in AdLabVideoActivity as AdView starts it. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends ServerTest {
    /**
     * Set by startVideo; each test finds its views in this Activity.
     */
    private Activity video;

    /**
     * Drawables have no useful equality, so views are compared by the resource id their background
     * was created from.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Runs the main looper one second at a time, so that each self-reposting tick runs once a second. */
    private void seconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Loads banner-video in a host AdView and starts the Activity that it asks for. */
    private ShadowVideoView startVideo() throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(host);
        host.setContentView(adView);
        adView.loadAd("banner-video");
        // The load runs off the main thread, so the looper is pumped until the host is finishing,
        // the point at which the test expects the video Activity's Intent to have been started.
        await(host::isFinishing);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AdLabVideoActivity.class.getName(), started.getComponent().getClassName());
        // Builds the video Activity from the captured Intent, so it gets exactly the extras AdView
        // put there.
        video = Robolectric.buildActivity(AdLabVideoActivity.class, started).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.vvBanner));
        assertEquals("http://ads.example/files/clip.mp4", player.getVideoURIString());
        // A 6000 ms duration gives the figures checked below: after 3 s the progress is 3/6 = 50
        // and the text reads "00:03/00:06".
        player.setDuration(6000);
        // The shadow never prepares on its own, so firing onPrepared with a bare MediaPlayer is
        // what starts the activity's playback logic.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        return player;
    }

    @Test
    public void videoPlaysWithControlsSkipAfterCountdownAndProgress() throws Exception {
        ShadowVideoView player = startVideo();
        Button playPause = video.findViewById(R.id.btnPlayPause);
        // The first click pauses playback, and the button then shows the play icon. The second
        // click resumes and shows the pause icon.
        playPause.performClick();
        assertEquals(R.drawable.icon_play, background(playPause));
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        playPause.performClick();
        assertEquals(R.drawable.icon_pause, background(playPause));
        Button sound = video.findViewById(R.id.btnSound);
        sound.performClick();
        assertEquals(R.drawable.icon_sound_off, background(sound));
        sound.performClick();
        assertEquals(R.drawable.icon_sound_on, background(sound));

        Button skip = video.findViewById(R.id.btnSkip);
        // Three one-second ticks leave the label at "Skip 1", so a click now must leave the screen
        // open.
        seconds(3);
        assertEquals("Skip 1", skip.getText().toString());
        assertEquals(50, ((ProgressBar) video.findViewById(R.id.sbVideoProgress)).getProgress());
        assertEquals("00:03/00:06", ((TextView) video.findViewById(R.id.tvVideoDuration)).getText().toString());
        skip.performClick();
        assertFalse(video.isFinishing());
        seconds(1);
        // One more tick ends the countdown: the button turns active and the next click finishes
        // the Activity.
        assertEquals(R.drawable.btn_skip_active, background(skip));
        skip.performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void completionOverlayOpensUrlOrCloses() throws Exception {
        ShadowVideoView player = startVideo();
        // Completion is fired directly, and the overlay it adds is taken as the container's last
        // child.
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        ViewGroup container = video.findViewById(R.id.videoContainer);
        View overlay = container.getChildAt(container.getChildCount() - 1);
        // The go-to button starts an Activity whose data is the banner's target URL.
        overlay.findViewById(R.id.btnGoto).performClick();
        assertEquals("http://cinema.example/premiere", shadowOf(video).getNextStartedActivity().getDataString());
        overlay.findViewById(R.id.btnClose).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void logoWidensOnFirstTapAndOpensVendorSiteOnSecond() throws Exception {
        startVideo();
        ViewGroup container = video.findViewById(R.id.videoContainer);
        // Before completion the last child of the container is the logo button.
        View logo = container.getChildAt(container.getChildCount() - 1);
        // The first tap only widens the logo to btn_adlabs_full_w with the large drawable. The
        // second tap opens the vendor site and restores the small play drawable.
        logo.performClick();
        assertEquals(R.drawable.logo_1136x640, background(logo));
        assertEquals(video.getResources().getDimensionPixelSize(R.dimen.btn_adlabs_full_w), logo.getLayoutParams().width);
        logo.performClick();
        assertEquals("http://m.sdkvendor.example/", shadowOf(video).getNextStartedActivity().getDataString());
        assertEquals(R.drawable.btn_adlab_play, background(logo));
    }

    @Test
    public void storedAnswerWithNoBannersClosesTheScreen() {
        // The answer is stored directly, and the Activity is built with no Intent. An empty
        // banners array makes it finish during setup.
        PreferenceUtils.saveResponse(RuntimeEnvironment.getApplication(), "{\"banners\":[]}");
        assertTrue(Robolectric.buildActivity(AdLabVideoActivity.class).setup().get().isFinishing());
    }
}
