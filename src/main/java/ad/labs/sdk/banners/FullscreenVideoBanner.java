/*
 * Plays a banner's video full screen with play/pause, mute, a skip countdown, a progress bar and
 * an elapsed/total time label, then covers the ad with a close/visit overlay when the video ends.
 * The constructor inflates the controls and setBanner starts playback. Once the player is
 * prepared, two one-second runnables that repost themselves drive the progress display and the
 * skip countdown. The listeners share the fields tick, duration, delay and mp. setAdView must be
 * called before playback ends, and the context must be an Activity so the close and skip buttons
 * can finish it.
 */
package ad.labs.sdk.banners;

import ad.labs.sdk.R;
import ad.labs.sdk.models.Banner;
import ad.labs.sdk.utils.CommonUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FullscreenVideoBanner {
	
	private ViewGroup adView;
	private Context context;	
	
	private VideoView vvVideo;
	private MediaPlayer mp;
	private Button btnPlayPause;
	private Button btnSkip;
	private Button btnSoundOnOff;
	private ProgressBar sbVideoProgress;
	private String skipText;
	/**
	 * Total video length in milliseconds, read in onPrepared; it stays 0 until then.
	 */
	private int duration;
	/**
	 * Seconds of playback counted by everySecondCallback, advanced only while the video is
	 * playing.
	 */
	private int tick;
	private int playingLen;
	private String url;
	private View overlay;
	/**
	 * Seconds left before skipping is allowed, counted down to 0 by everySecondReverseCallback.
	 */
	private int delay;
	private TextView tvVideoDuration;
	private View bannerView;
	
	private DisplayMetrics displayMetrics;
	
	private boolean isSoundOn = true;
	
	public FullscreenVideoBanner(Context context) {
		this.context = context;
		skipText = context.getString(R.string.skip);
		displayMetrics = context.getResources().getDisplayMetrics();
		init();
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);		
		bannerView = inflater.inflate(R.layout.layout_video_banner, null);
		btnPlayPause = bannerView.findViewById(R.id.btnPlayPause);
		btnPlayPause.setOnClickListener(btnPlayPauseListener);
		btnSoundOnOff = bannerView.findViewById(R.id.btnSound);
		btnSoundOnOff.setOnClickListener(btnSoundOnOffListener);
		sbVideoProgress = bannerView.findViewById(R.id.sbVideoProgress);
		sbVideoProgress.setMax(100);
		tvVideoDuration = bannerView.findViewById(R.id.tvVideoDuration);
		// No click listener is set yet: the skip button only gets btnSkipListener when the
		// countdown reaches zero.
		btnSkip = bannerView.findViewById(R.id.btnSkip);
	}
	
	public View getView() {
		return bannerView;
	}
	
	public void setBanner(Banner banner) {
		// Without a video URL nothing is set up and no playback starts.
		if (!TextUtils.isEmpty(banner.videoUrl)) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					displayMetrics.widthPixels, displayMetrics.heightPixels);
			vvVideo = getView().findViewById(R.id.vvBanner);
			vvVideo.setLayoutParams(params);
			
			vvVideo.setVideoURI(Uri.parse(banner.videoUrl));
			vvVideo.setOnCompletionListener(completeVideoListener);
			vvVideo.setOnPreparedListener(preparedListener);
			vvVideo.setKeepScreenOn(true);
			vvVideo.start();
			
			// duration is still 0 here, so both times read as zero until the first tick after
			// preparation.
			tvVideoDuration.setText(getVideoTime());
			
			url = banner.url;
			
			// A delay of 0 leaves the skip button as the layout defines it, and the countdown
			// runnable activates it on its first run.
			if (banner.delay != 0) {
				delay = banner.delay;
				btnSkip.setVisibility(View.VISIBLE);
				btnSkip.setText(skipText + " " + delay);
			}
		}
	}
	
	
	private void removeOverlay() {
		if (overlay != null) {
			adView.removeView(overlay);
		}
	}
	
	public void setAdView(ViewGroup adView) {
		this.adView = adView;
	}
	
	private View createOverlay(final Context context, final String url) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View overlay = inflater.inflate(R.layout.layout_overlay, null);
		
		Button btnClose = overlay.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing the overlay also finishes the hosting screen, so context must be an
				// Activity.
				removeOverlay();
				((Activity) context).finish();
			}
		});
		
		Button btnGoto = overlay.findViewById(R.id.btnGoto);
		btnGoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonUtils.openSite(context, url);
			}
		});
		
		// Alpha 180 of 255 gives a roughly 70% opaque black layer over the ad.
		overlay.setBackgroundColor(Color.argb(180, 0, 0, 0));
		
		return overlay;
	}
	
	private int getProgress() {
		// Percentage played, from tick in seconds against duration in milliseconds; e.g. tick 15
		// and duration 60000 give 15*100000/60000 = 25.
		return tick * 100 * 1000 / duration;
	}
	
	private String getTimeFromDuration(int duration) {
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The millisecond count is formatted as a date, so only the minutes and seconds fields
		// appear.
		return format.format(new Date(duration));
	}
	
	private String getVideoTime() {
		return String.format("%s/%s", getTimeFromDuration(tick * 1000), getTimeFromDuration(duration));
	}
	
	private OnCompletionListener completeVideoListener = new OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			overlay = createOverlay(context, url);
			// Needs adView from setAdView; the overlay is laid over the ad and the progress ticks
			// stop.
			adView.addView(overlay);
			sbVideoProgress.removeCallbacks(everySecondCallback);
		}
	};
	
	private OnPreparedListener preparedListener = new OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			duration = vvVideo.getDuration();		
			// Both counters first run one second after preparation, so the first tick stands for
			// one second of playback.
			sbVideoProgress.postDelayed(everySecondCallback, 1000);
			btnSkip.postDelayed(everySecondReverseCallback, 1000);
			FullscreenVideoBanner.this.mp = mp;
		}
	};
	
	
	private OnClickListener btnSkipListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			sbVideoProgress.removeCallbacks(everySecondCallback);
			((Activity) context).finish();
		}
	};
	
	private OnClickListener btnPlayPauseListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(vvVideo.isPlaying()) {
				v.setBackgroundResource(R.drawable.icon_play);
				vvVideo.pause();
				// The saved position is reapplied with seekTo when playback resumes.
				playingLen = vvVideo.getCurrentPosition();
			} else {
				v.setBackgroundResource(R.drawable.icon_pause);
				vvVideo.seekTo(playingLen);
				vvVideo.start();				
			}
		}
	};
	
	private OnClickListener btnSoundOnOffListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (isSoundOn) {
				isSoundOn = false;
				// mp is set only once the video is prepared; before that only the flag and icon
				// change.
				if (mp != null) {
					mp.setVolume(0, 0);
				}
				v.setBackgroundResource(R.drawable.icon_sound_off);
			} else {
				isSoundOn = true;
				if (mp != null) {
					mp.setVolume(1, 1);
				}
				v.setBackgroundResource(R.drawable.icon_sound_on);
			}
		}
	};
	
	private Runnable everySecondCallback = new Runnable() {
		
		@Override
		public void run() {
			if(vvVideo.isPlaying()) {
				tick++;
				sbVideoProgress.setProgress(getProgress());
				tvVideoDuration.setText(getVideoTime());
			}
			
			// Reposts every second even while paused; only completion or the skip button removes
			// it.
			sbVideoProgress.postDelayed(everySecondCallback, 1000);
		}
	};
	
	private Runnable everySecondReverseCallback = new Runnable() {
		
		@Override
		public void run() {
			if (delay != 0) {
				if (vvVideo.isPlaying()) {
					// The label shows delay before the decrement. E.g. with delay 5 it shows 5 for
					// two seconds (once from setBanner, once here), then 4, 3, 2, 1, and the
					// button activates on the sixth tick; paused seconds do not count.
					btnSkip.setText(skipText + " " + delay);
					delay--;				
				}
				btnSkip.postDelayed(everySecondReverseCallback, 1000);
			} else {
				btnSkip.setOnClickListener(btnSkipListener);
				btnSkip.setText("");
				btnSkip.setBackgroundResource(R.drawable.btn_skip_active);
				// This branch does not repost, so the countdown stops once the button is active.
				btnSkip.removeCallbacks(everySecondReverseCallback);
			}
		}
	};
}
