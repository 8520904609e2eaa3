/*
 * Builds a banner of text beside an image, inflated from layout_text_image_banner or from a layout
 * given to the second constructor. setBanner fills in the text, applies the banner's colours and
 * loads its image through the shared Universal Image Loader, initialising the loader only if no
 * earlier caller has done so.
 */
package ad.labs.sdk.banners;

import ad.labs.sdk.R;
import ad.labs.sdk.models.Banner;
import ad.labs.sdk.utils.ImageLoaderUtils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class TextImageBannerView {
	
	private Context context;
	private View bannerView;
	private ImageView ivAdImage;
	private TextView tvAdText;
	
	private int layoutId = R.layout.layout_text_image_banner;
	
	public TextImageBannerView(Context context) {
		this.context = context;
		init();
	}
	
	/**
	 * A custom layout must contain views with the ids ivAdImage and tvAdText, since init looks
	 * them up and setBanner writes to them.
	 */
	public TextImageBannerView(Context context, int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		bannerView = inflater.inflate(layoutId, null);
		ivAdImage = bannerView.findViewById(R.id.ivAdImage);
		tvAdText = bannerView.findViewById(R.id.tvAdText);
	}
	
	public View getView() {
		return bannerView;
	}
	
	public void setBanner(Banner banner) {
		tvAdText.setText(banner.article);
		
		// -1 marks an unset colour; as an int it also equals opaque white, which is the fallback
		// anyway.
		if (banner.fontColor != -1) {
			tvAdText.setTextColor(banner.fontColor);
		} else {
			tvAdText.setTextColor(Color.WHITE);
		}
		
		// With -1 the layout's own background is kept.
		if (banner.backgroundColor != -1) {
			bannerView.setBackgroundColor(banner.backgroundColor);
		}
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderUtils.createUILConfig(context));
		}
		
		imageLoader.displayImage(banner.getBitmapUrl(), ivAdImage, 
				ImageLoaderUtils.createUILDisplayOpts(context));
	}
}
