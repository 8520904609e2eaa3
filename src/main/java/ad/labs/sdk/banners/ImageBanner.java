/*
 * Shows a single image banner: the constructor inflates an ImageView from its layout, and
 * setBanner loads the banner's bitmap URL into it through the shared Universal Image Loader with
 * the SDK's configuration and display options. getView returns that ImageView for the caller to
 * place.
 */
package ad.labs.sdk.banners;

import ad.labs.sdk.R;
import ad.labs.sdk.models.Banner;
import ad.labs.sdk.utils.ImageLoaderUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Simple image banner
 *
 */
public class ImageBanner {
	
	private Context context;
	private ImageView bannerView;	
	
	public ImageBanner(Context context) {
		this.context = context;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		bannerView = (ImageView) inflater.inflate(R.layout.layout_image_banner, null);
	}
	
	public View getView() {
		return bannerView;
	}
	
	public void setBanner(Banner banner) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderUtils.createUILConfig(context));
		}
		imageLoader.displayImage(banner.bitmapUrl, bannerView, ImageLoaderUtils.createUILDisplayOpts(context));
	}
}
