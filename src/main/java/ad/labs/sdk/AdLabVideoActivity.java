/*
 * Plays a full-screen video ad in landscape, built from an ad server response stored in
 * preferences. onCreate parses that response on a background task, waits for the result, and adds
 * a video banner made from the first parsed banner to the container. It then overlays a corner
 * button that switches between a small play state and a large logo state. Each click swaps in the
 * opposite listener, and the second click also opens the vendor site.
 */
package ad.labs.sdk;

import ad.labs.sdk.api.ResponseParser;
import ad.labs.sdk.api.ResponseParser.BannerType;
import ad.labs.sdk.banners.FullscreenVideoBanner;
import ad.labs.sdk.models.Banner;
import ad.labs.sdk.utils.CommonUtils;
import ad.labs.sdk.utils.PreferenceUtils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class AdLabVideoActivity extends Activity
{
	/**
	 * Pixel size of the small corner button, used on creation and whenever the button is shrunk
	 * back.
	 */
	private int						btnAdLabPlayBigWidth;
	private int						btnAdLabPlayBigHeigth;
	
	/**
	 * Pixel size of the enlarged button shown after the first click.
	 */
	private int						btnAdLabBigWidth;
	private int						btnAdLabBigHeigth;
	
	private ViewGroup				view;
	private Resources				res;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		
		res = getResources();
		// Requests landscape only when not already landscape, which can recreate the activity and
		// run onCreate again.
		if (res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		btnAdLabPlayBigWidth = res.getDimensionPixelSize(R.dimen.btn_adlabs_play_w);
		btnAdLabPlayBigHeigth = res.getDimensionPixelSize(R.dimen.btn_adlabs_play_h);
		
		btnAdLabBigWidth = res.getDimensionPixelSize(R.dimen.btn_adlabs_full_w);
		btnAdLabBigHeigth = res.getDimensionPixelSize(R.dimen.btn_adlabs_full_h);
		
		setContentView(R.layout.activity_adlab_video);
		view = findViewById(R.id.videoContainer);
		
		String response = PreferenceUtils.getResponse(this);
		ArrayList<Banner> banners = new ArrayList<Banner>();
		try
		{
			// get() blocks the UI thread until parsing finishes, so the parse is effectively
			// synchronous here.
			banners = new ParseTask(response).execute().get();
			// Nothing to play: the screen closes instead of failing on an empty list.
			if (banners.isEmpty()) {
				finish();
				return;
			}
			FullscreenVideoBanner videoBanner = new FullscreenVideoBanner(this);
			videoBanner.setAdView(view);
			videoBanner.setBanner(banners.get(0));
			view.addView(videoBanner.getView());
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}
		// Added after the video view, so the button draws on top of it in the container; it is
		// added even when parsing was interrupted or failed.
		addAdLabsButton();
	}
	
	private void addAdLabsButton()
	{
		FrameLayout.LayoutParams smallLayoutParams = new FrameLayout.LayoutParams(btnAdLabPlayBigWidth, btnAdLabPlayBigHeigth, Gravity.TOP | Gravity.RIGHT);
		// Inflated with no parent, so the layout params come only from the addView call below.
		Button btnAdLabLogo = (Button) LayoutInflater.from(this).inflate(R.layout.layout_btn_adlab_logo, null);
		btnAdLabLogo.setOnClickListener(new FirstAdLabClickListener(BannerType.FULLSCREEN_VIDEO));
		view.addView(btnAdLabLogo, smallLayoutParams);
	}
	
	private class FirstAdLabClickListener implements View.OnClickListener
	{
		private BannerType bannerType;
		public FirstAdLabClickListener(BannerType bannerType)
		{
			super();
			this.bannerType = bannerType;
		}
		
		@Override
		public void onClick(View v)
		{
			FrameLayout.LayoutParams bigLayoutParams = new FrameLayout.LayoutParams(btnAdLabBigWidth, btnAdLabBigHeigth, Gravity.TOP | Gravity.RIGHT);
			// Enlarges the button in place, and the listener swap below makes the next click take
			// the second step.
			v.setLayoutParams(bigLayoutParams);
			v.setBackgroundResource(R.drawable.logo_1136x640);
			v.setOnClickListener(new SecondAdLabClickListener(bannerType));
		}
	}
	
	private class SecondAdLabClickListener implements View.OnClickListener
	{
		private BannerType bannerType;
		public SecondAdLabClickListener(BannerType bannerType)
		{
			super();
			this.bannerType = bannerType;
		}
		
		@Override
		public void onClick(View v)
		{
			// Opens the site first, then restores the small size, play background and first-step
			// listener, so the cycle can repeat.
			CommonUtils.openSite(AdLabVideoActivity.this, "http://m.sdkvendor.example/");
			FrameLayout.LayoutParams smallLayoutParams = new FrameLayout.LayoutParams(btnAdLabPlayBigWidth, btnAdLabPlayBigHeigth, Gravity.TOP | Gravity.RIGHT);
			v.setLayoutParams(smallLayoutParams);
			v.setBackgroundResource(R.drawable.btn_adlab_play);
			v.setOnClickListener(new FirstAdLabClickListener(bannerType));
		}
	}
	
	private class ParseTask extends AsyncTask<Void, Void, ArrayList<Banner>>
	{
		private String			response;
		
		public ParseTask(String response)
		{
			this.response = response;
		}
		
		@Override
		protected ArrayList<Banner> doInBackground(Void... params)
		{
			ResponseParser parser = new ResponseParser(response);
			return parser.getBanners();
		}
		
		/**
		 * Left empty because onCreate takes the result through get().
		 */
		@Override
		public void onPostExecute(ArrayList<Banner> result)
		{
			
		}
	}
}
