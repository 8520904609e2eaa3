/*
 * Shows ad banners inside a FrameLayout. loadAd stores the app id, builds a target and posts a
 * Runnable on the Handler that requests banners, and the load listener turns the result into a
 * fullscreen list (more than one banner) or a single banner view. For a single non-fullscreen
 * banner outside mediation, the request is re-posted after the show delay, so banners refresh in a
 * loop until pause, a close tap or an open confirmation overlay removes the pending callback. Each
 * banner gets a close button, a logo button that swaps size and icon on every tap, and a click
 * handler that opens the banner url directly or first shows a confirmation overlay.
 */
package ad.labs.sdk;

import ad.labs.sdk.api.AdLabAsyncHttpClient;
import ad.labs.sdk.api.AdLabAsyncHttpClient.LoadBannerListener;
import ad.labs.sdk.api.AdLabAsyncHttpClient.ResponseResult;
import ad.labs.sdk.api.ResponseParser;
import ad.labs.sdk.api.ResponseParser.BannerType;
import ad.labs.sdk.banners.FullscreenListBanners;
import ad.labs.sdk.banners.ImageBanner;
import ad.labs.sdk.banners.TextImageBannerView;
import ad.labs.sdk.models.AdTarget;
import ad.labs.sdk.models.Banner;
import ad.labs.sdk.utils.BannerSizeUtils;
import ad.labs.sdk.utils.CommonUtils;
import ad.labs.sdk.utils.PreferenceUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class AdView extends FrameLayout {

	public static interface OnAdRequestListener {
		public void onAdLoaded();

		public void onAdClick();
		
		public void onAdClose();

		public void onAdRequestFailed();
	}

	/**
	 * Null until setOnAdRequestListener is called; every call site in this class checks for null
	 * before notifying.
	 */
	protected OnAdRequestListener adListener;

	/**
	 * Milliseconds passed to postDelayed, so by default the next request goes out 10000 ms (10 s)
	 * after a single small banner is shown.
	 */
	private static final long DEFAULT_REQUEST_DELAY = 10000;
	private long delay;

	protected String appId;
	/**
	 * Set together with appId in loadAd, before the request callback is first posted, because the
	 * callback sends both.
	 */
	private AdTarget adTarget;

	/**
	 * Created in init, so the request callback is posted to the looper of the thread that built
	 * the view.
	 */
	private Handler handler;

	// Размеры кнопок

	private int btnCloseFullScreenWidth, btnCloseFullScreenHeight,
			btnCloseSmallWidth, btnCloseSmallHeight;
	/**
	 * Pixel sizes read once in init; the logo listeners switch between the play and full variants
	 * of these on each tap.
	 */
	private int btnAdLabPlaySmallWidth, btnAdLabPlaySmallHeigth,
			btnAdLabPlayBigWidth, btnAdLabPlayBigHeigth, btnAdLabSmallWidth,
			btnAdLabSmallHeigth, btnAdLabBigWidth, btnAdLabBigHeigth;

	// DisplayMetrics
	private DisplayMetrics metrics;

	// Ресурсы
	private Resources res;

	/**
	 * Read when choosing banner and overlay width: portrait layouts take the full screen width.
	 */
	private Configuration config;

	private LayoutInflater inflater;

	/**
	 * When true, createOneBanner does not schedule the next request, so the shown banner stays
	 * until replaced from outside.
	 */
	protected boolean isMediation;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Assigned before init so the default holds even if init is overridden.
		delay = DEFAULT_REQUEST_DELAY;
		init();
	}

	/**
	 * Posts the request at once; run drops any request still pending, so repeated calls send only
	 * one.
	 */
	public void loadAd(String appId) {
		this.appId = appId;
		this.adTarget = new AdTarget(getContext(), appId);
		run();
	}

	/**
	 * cancel also removes every child view, so the banner disappears; a new loadAd or
	 * restoreAdFromCache is needed to show one again.
	 */
	public void pause() {
		cancel();
	}
	
	/**
	 * Uses the saved response instead of the network, with the same dispatch as
	 * loadBannerListener; zero banners leaves the view as it is.
	 */
	public void restoreAdFromCache() {
		String response = PreferenceUtils.getResponse(getContext());
		ResponseParser parser = new ResponseParser(response);
		ArrayList<Banner> banners = parser.getBanners();
		if( banners.size() > 1 ) {
			createListBanners(banners);
		} else if( banners.size() == 1 ) {
			createOneBanner(banners);
		}
	}

	// Установим время отображения рекламы
	public void setAdShowDelay(long delay) {
		// Takes effect the next time runDelayed is called; a request already waiting keeps its old
		// delay.
		this.delay = delay;
	}

	// Установка обработчика событий загрузки рекламы
	public void setOnAdRequestListener(OnAdRequestListener listener) {
		this.adListener = listener;
	}

	/**
	 * Must run before run, runDelayed or cancel, since the handler they use is created here.
	 */
	protected void init() {
		res = getResources();
		btnCloseFullScreenWidth = res
				.getDimensionPixelSize(R.dimen.btn_close_w);
		btnCloseFullScreenHeight = res
				.getDimensionPixelSize(R.dimen.btn_close_h);
		btnCloseSmallWidth = res.getDimensionPixelSize(R.dimen.btn_small_close_w);
		btnCloseSmallHeight = res.getDimensionPixelSize(R.dimen.btn_small_close_h);
		btnAdLabPlaySmallWidth = res
				.getDimensionPixelSize(R.dimen.btn_small_adlabs_play_w);
		btnAdLabPlaySmallHeigth = res
				.getDimensionPixelSize(R.dimen.btn_small_adlabs_play_h);
		btnAdLabPlayBigWidth = res.getDimensionPixelSize(R.dimen.btn_adlabs_play_w);
		btnAdLabPlayBigHeigth = res
				.getDimensionPixelSize(R.dimen.btn_adlabs_play_h);
		btnAdLabSmallWidth = res
				.getDimensionPixelSize(R.dimen.btn_small_adlabs_full_w);
		btnAdLabSmallHeigth = res
				.getDimensionPixelSize(R.dimen.btn_small_adlabs_full_h);
		btnAdLabBigWidth = res.getDimensionPixelSize(R.dimen.btn_adlabs_full_w);
		btnAdLabBigHeigth = res.getDimensionPixelSize(R.dimen.btn_adlabs_full_h);
		metrics = res.getDisplayMetrics();
		config = res.getConfiguration();
		handler = new Handler();
		inflater = LayoutInflater.from(getContext());
	}
	
	private void run() {
		// Removing first keeps at most one request waiting on the handler.
		handler.removeCallbacks(callback);
		handler.post(callback);
	}

	private void runDelayed(long delay) {
		handler.removeCallbacks(callback);
		handler.postDelayed(callback, delay);
	}

	/**
	 * Small banner types get the drawable background, empty text and small size; fullscreen image
	 * and list keep the inflated look at the larger size. Any other type, such as
	 * FULLSCREEN_VIDEO, leaves params null and no button is added. Added after the content, so the
	 * FrameLayout draws it on top.
	 */
	private void addCloseButton(BannerType bannerType) {

		LayoutParams params = null;
		Button btnClose = (Button) inflater
				.inflate(R.layout.layout_btn_close, null);
		btnClose.setOnClickListener(new BtnCloseListener(bannerType));
		if (bannerType == BannerType.IMAGE_WITH_TEXT
				|| bannerType == BannerType.IMAGE) {
			btnClose.setBackgroundResource(R.drawable.btn_close);
			btnClose.setText("");
			params = new LayoutParams(btnCloseSmallWidth, btnCloseSmallHeight,
					Gravity.RIGHT | Gravity.TOP);
		} else if (bannerType == BannerType.FULLSCREEN_IMAGE
				|| bannerType == BannerType.FULLSCREEN_LIST) {
			params = new LayoutParams(btnCloseFullScreenWidth,
					btnCloseFullScreenHeight, Gravity.RIGHT | Gravity.TOP);
		}
		if (params != null) {
			addView(btnClose, params);
		}
	}

	/**
	 * Hides the view, clears children and the pending refresh, then notifies. For fullscreen types
	 * it finishes the host, so the context must be an Activity there.
	 */
	private class BtnCloseListener implements OnClickListener {

		private BannerType bannerType;

		public BtnCloseListener(BannerType bannerType) {
			this.bannerType = bannerType;
		}

		@Override
		public void onClick(View v) {
			setVisibility(GONE);
			cancel();
			if (adListener != null)
				adListener.onAdClose();
			if (isFullScreenBanner(bannerType))
				((Activity) getContext()).finish();
		}
	}

	/**
	 * Video puts the logo top right and fullscreen image and list bottom left, both at the big
	 * play size; every other type gets the small play size at bottom right.
	 */
	private void addAdLabsButton(BannerType bannerType) {
		LayoutParams params = null;
		if (bannerType == BannerType.FULLSCREEN_VIDEO) {
			params = new LayoutParams(btnAdLabPlayBigWidth,
					btnAdLabPlayBigHeigth, Gravity.RIGHT | Gravity.TOP);
		} else if( bannerType == BannerType.FULLSCREEN_IMAGE || bannerType == BannerType.FULLSCREEN_LIST) {
			params = new LayoutParams(btnAdLabPlayBigWidth, btnAdLabPlayBigHeigth,
					Gravity.LEFT | Gravity.BOTTOM);
		} else {
			params = new LayoutParams(btnAdLabPlaySmallWidth,
					btnAdLabPlaySmallHeigth, Gravity.RIGHT | Gravity.BOTTOM);
		}
		Button btnAdLabLogo = (Button) inflater.inflate(
				R.layout.layout_btn_adlab_logo, null);
		btnAdLabLogo.setOnClickListener(new FirstAdLabClickListener(bannerType));
		if (params != null)
			addView(btnAdLabLogo, params);
	}

	/**
	 * First tap on the logo: enlarges it to the full logo size and image, then installs
	 * SecondAdLabClickListener, so the two listeners alternate on every tap.
	 */
	private class FirstAdLabClickListener implements OnClickListener {

		private BannerType bannerType;

		public FirstAdLabClickListener(BannerType bannerType) {
			this.bannerType = bannerType;
		}

		@Override
		public void onClick(View v) {
			LayoutParams params = null;
			if (bannerType == BannerType.FULLSCREEN_VIDEO) {
				params = new LayoutParams(btnAdLabBigWidth, btnAdLabBigHeigth,
						Gravity.RIGHT | Gravity.TOP);
			} else if (bannerType == BannerType.FULLSCREEN_IMAGE) {
				params = new LayoutParams(btnAdLabBigWidth,
						btnAdLabBigHeigth, Gravity.LEFT | Gravity.BOTTOM);
			} else if( bannerType == BannerType.FULLSCREEN_LIST ) {
				params = new LayoutParams(btnAdLabBigWidth, btnAdLabBigHeigth,
						Gravity.LEFT | Gravity.BOTTOM);
				// The list layout also needs a top margin on top of its bottom-left placement.
				params.topMargin = res.getDimensionPixelSize(R.dimen.btn_adlabs_marhin_top);
			} else {
				params = new LayoutParams(btnAdLabSmallWidth,
						btnAdLabSmallHeigth, Gravity.RIGHT
								| Gravity.BOTTOM);
			}
			if (params != null) {
				v.setLayoutParams(params);
			}
			v.setBackgroundResource(R.drawable.logo_1136x640);
			v.setOnClickListener(new SecondAdLabClickListener(bannerType));
		}
	}

	/**
	 * Second tap: opens the promo site, shrinks the logo back to the play icon and reinstalls
	 * FirstAdLabClickListener.
	 */
	private class SecondAdLabClickListener implements OnClickListener {

		private BannerType bannerType;

		public SecondAdLabClickListener(BannerType bannerType) {
			this.bannerType = bannerType;
		}

		@Override
		public void onClick(View v) {
			CommonUtils.openSite(getContext(), "http://m.promo-sdk.example/");
			// Starts as a square of the small play height. Every type except FULLSCREEN_VIDEO
			// overwrites width and height below, so the video logo stays that square.
			LayoutParams params = generateLayoutParams(btnAdLabPlaySmallHeigth);
			if (bannerType == BannerType.FULLSCREEN_VIDEO) {
				params.gravity = Gravity.RIGHT | Gravity.TOP;
			} else if (bannerType == BannerType.FULLSCREEN_IMAGE) {
				params.gravity = Gravity.LEFT | Gravity.BOTTOM;
				params.width = btnAdLabPlayBigWidth;
				params.height = btnAdLabPlayBigHeigth;
			} else if( bannerType == BannerType.FULLSCREEN_LIST ) {
				params.gravity = Gravity.LEFT | Gravity.BOTTOM;
				int topMargin = res.getDimensionPixelSize(R.dimen.btn_adlabs_marhin_top);
				params.width = btnAdLabPlayBigWidth;
				params.height = btnAdLabPlayBigHeigth;
				params.topMargin = topMargin;
			} else {
				params.width = btnAdLabPlaySmallWidth;
				params.height = btnAdLabPlaySmallHeigth;
				params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			}
			v.setLayoutParams(params);
			v.setBackgroundResource(R.drawable.btn_adlab_play);
			v.setOnClickListener(new FirstAdLabClickListener(bannerType));
		}

	}

	/**
	 * Direct click path: notifies onAdClick, then opens the banner url.
	 */
	private class GotoSiteClickListener implements OnClickListener {

		protected String url;
		
		public GotoSiteClickListener(String url) {
			this.url = url;
		}
		
		@Override
		public void onClick(View v) {
			if (adListener != null)
				adListener.onAdClick();
			CommonUtils.openSite(getContext(), url);
		}

	}
	
	/**
	 * Confirmation path: shows an overlay instead of opening the url. For small banners it stops
	 * the refresh so the banner stays while the overlay is open.
	 */
	private class AddOverlayClickListener extends GotoSiteClickListener {

		private BannerType bannerType;
		
		public AddOverlayClickListener(String url, BannerType bannerType) {
			super(url);
			this.bannerType = bannerType;
		}
		
		@Override
		public void onClick(View v) {
			if (!isFullScreenBanner(bannerType))
				handler.removeCallbacks(callback);
			if( bannerType == BannerType.IMAGE || bannerType == BannerType.IMAGE_WITH_TEXT ) {
				int w = BannerSizeUtils.getBannerWidth(getContext());
				int h = BannerSizeUtils.getBannerHeight(getContext());
				// In portrait the overlay spans the full width, matching generateLayoutParams for
				// the banner itself.
				if( config.orientation == Configuration.ORIENTATION_PORTRAIT )
					w = LayoutParams.MATCH_PARENT;
				LayoutParams params = new LayoutParams(w, h);
				params.gravity = Gravity.LEFT | Gravity.BOTTOM;
				// Only the latest overlay is kept, and removeOverlay removes just that one.
				overlay = createOverlay(getContext(), url, bannerType);
				addView(overlay, params);
			} else {
				overlay = createOverlay(getContext(), url, bannerType);
				addView(overlay);
			}
			// Clearing the listener stops further taps from stacking overlays; the overlay's close
			// button installs a new one.
			setOnClickListener(null);
			if (adListener != null)
				adListener.onAdClick();
		}
	}
	
	private void removeOverlay() {
		if (overlay != null)
			removeView(overlay);
	}

	/**
	 * Square params; size is used for both width and height.
	 */
	private LayoutParams generateLayoutParams(int size) {
		return new LayoutParams(size, size);
	}
	
	private View overlay;
	
	/**
	 * Fullscreen types fill the parent. Small banners use the banner height, and in portrait the
	 * display width in pixels, else the banner width.
	 */
	private LayoutParams generateLayoutParams(Banner banner) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		if (banner.bannerType == BannerType.IMAGE_WITH_TEXT
				|| banner.bannerType == BannerType.IMAGE) {
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT )
				params.width = metrics.widthPixels;
			else
				params.width = BannerSizeUtils.getBannerWidth(getContext());
			params.height = BannerSizeUtils.getBannerHeight(getContext());
		}
		return params;
	}

	/**
	 * Picks the overlay layout by banner type; each layout must contain btnClose and btnGoto,
	 * since both are used without a null check.
	 */
	private View createOverlay(Context context, String url,
			BannerType bannerType) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View overlay = null;
		if( bannerType == BannerType.FULLSCREEN_VIDEO ) {
			overlay = inflater.inflate(R.layout.layout_overlay, null);
		} else if ( bannerType == BannerType.IMAGE || bannerType == BannerType.IMAGE_WITH_TEXT) {
			overlay = inflater.inflate(R.layout.layout_small_overlay, null);
		} else {
			overlay = inflater.inflate(R.layout.layout_overlay_vertical, null);
		}
		
		Button btnClose = overlay.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !isFullScreenBanner(bannerType) )
					run();
				removeOverlay();
				setOnClickListener(new AddOverlayClickListener( url, bannerType));
			}
		});

		Button btnGoto = overlay.findViewById(R.id.btnGoto);
		btnGoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the url with ACTION_VIEW directly, without notifying onAdClick again.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(browserIntent);
			}
		});

		return overlay;
	}
	
	private LayoutParams genFullScreenLayoutParams(){
		LayoutParams fullscreenParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		fullscreenParams.gravity = Gravity.CENTER_HORIZONTAL;
		return fullscreenParams;
	}

	/**
	 * Removes all child views and any pending request, leaving the view empty.
	 */
	private void cancel() {
		cancelFullScreen();
		handler.removeCallbacks(callback);
	}
	
	private void cancelFullScreen() {
		removeAllViews();
	}
	
	/**
	 * Clears children only, then adds the list with the logo and close buttons on top; no refresh
	 * is scheduled for lists.
	 */
	private void createListBanners(ArrayList<Banner> banners) {
		cancelFullScreen();
		FullscreenListBanners bannerView = new FullscreenListBanners(getContext());
		bannerView.setAdView(this);
		bannerView.setBanners(banners);
		addView(bannerView.getView(),genFullScreenLayoutParams());
		addAdLabsButton(BannerType.FULLSCREEN_LIST);
		addCloseButton(BannerType.FULLSCREEN_LIST);
		if (adListener != null)
			adListener.onAdLoaded();
	}
	
	
	/**
	 * Shows only the first banner. cancel runs first so the old views and any pending request are
	 * gone.
	 */
	private void createOneBanner(ArrayList<Banner> banners) {
		cancel();
		
		View v;
		boolean isFinished = false;
		Banner banner = banners.get(0);
		if (banner.bannerType == BannerType.IMAGE_WITH_TEXT) {
			TextImageBannerView bannerView = new TextImageBannerView(
					getContext());
			bannerView.setBanner(banner);
			v = bannerView.getView();
			addView(v, generateLayoutParams(banner));
		} else if (banner.bannerType == BannerType.IMAGE) {
			ImageBanner bannerView = new ImageBanner(getContext());
			bannerView.setBanner(banner);
			v = bannerView.getView();
			addView(v, generateLayoutParams(banner));
		} else if (banner.bannerType == BannerType.FULLSCREEN_VIDEO) {
			// A video is played in its own activity and the host activity is finished, so the
			// context must be an Activity; isFinished skips the button and listener setup below.
			Intent intent = new Intent(getContext(),
					AdLabVideoActivity.class);
			getContext().startActivity(intent);
			((Activity) getContext()).finish();
			isFinished = true;
		} else if ( banner.bannerType == BannerType.FULLSCREEN_IMAGE ) {
			ImageBanner bannerView = new ImageBanner(getContext());
			bannerView.setBanner(banner);
			v = bannerView.getView();
			addView(v);
		}

		if( !isFinished ) {
			addAdLabsButton(banner.bannerType);
			// clickConfirmation 1 asks for confirmation, 0 opens directly; any other value leaves
			// no click listener.
			if (banner.clickConfirmation == 1 && banner.bannerType != BannerType.FULLSCREEN_VIDEO) {
				setOnClickListener(new AddOverlayClickListener( banner.url, banner.bannerType));
			} else if (banner.clickConfirmation == 0 && banner.bannerType != BannerType.FULLSCREEN_VIDEO) {
				setOnClickListener(new GotoSiteClickListener( banner.url));
			}
			
			// Zero keeps the current background, so a fully transparent color cannot be set this
			// way.
			if (banner.backgroundColor != 0) {
				setBackgroundColor(banner.backgroundColor);
			}
			if (banner.bannerType != BannerType.FULLSCREEN_VIDEO) {
				addCloseButton(banner.bannerType);
			}
			// The refresh loop runs only for small banners outside mediation; each load reaches
			// here again and schedules the next request, after the banner's own delay in seconds
			// when it has one.
			if (!isFullScreenBanner(banner.bannerType) && !isMediation) {
				runDelayed(banner.delay > 0 ? banner.delay * 1000L : delay);
			}
			if (adListener != null)
				adListener.onAdLoaded();
		}
	}
	
	/**
	 * FULLSCREEN_IMAGE, FULLSCREEN_VIDEO and FULLSCREEN_LIST count as fullscreen; every other type
	 * is a small banner.
	 */
	private boolean isFullScreenBanner( BannerType type ) {
		if( type == BannerType.FULLSCREEN_IMAGE || type == BannerType.FULLSCREEN_VIDEO || type == BannerType.FULLSCREEN_LIST )
			return true; 
		return false;
	}
	
	/**
	 * With an OK result, more than one banner builds a list, one builds a single banner and none
	 * changes nothing; any other result reports onAdRequestFailed.
	 */
	private LoadBannerListener loadBannerListener = new LoadBannerListener() {
		
		@Override
		public void onLoadComplete(ArrayList<Banner> banners, ResponseResult result) {
			if( result == ResponseResult.OK ) {
				if( banners.size() > 1 ) {
					createListBanners(banners);
				} else if( banners.size() == 1 ) {
					createOneBanner(banners);
				} 
			} else {
				if (adListener != null)
					adListener.onAdRequestFailed();
			}
		}
	};
	
	/**
	 * Shared by run and runDelayed so removeCallbacks can find and cancel the pending request.
	 */
	private Runnable callback = new Runnable() {

		@Override
		public void run() {
			AdLabAsyncHttpClient.getBanner( getContext(), appId, adTarget, loadBannerListener);
		}
	};
}
