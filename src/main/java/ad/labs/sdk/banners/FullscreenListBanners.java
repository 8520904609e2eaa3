/*
 * Builds a black, vertically stacked view of fullscreen banners. The constructor reads the banner
 * size and spacing from resources and inflates the container layout. setBanners then appends one
 * child per banner of type IMAGE_WITH_TEXT or IMAGE and skips other types. A tap either opens the
 * banner URL at once or, when clickConfirmation is nonzero, adds a confirmation overlay to the
 * AdView given by setAdView, which must be set before such a tap.
 */
package ad.labs.sdk.banners;

import ad.labs.sdk.AdView;
import ad.labs.sdk.R;
import ad.labs.sdk.api.ResponseParser;
import ad.labs.sdk.models.Banner;
import ad.labs.sdk.utils.CommonUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FullscreenListBanners {

  private Context context;
  private AdView adView;
  private LinearLayout containerLayout;
  private View bannerLayout;

  /**
   * This is the one overlay attached to adView, or null when none is shown, and it is shared by
   * every banner's listener.
   */
  private View overlay;

  private Resources res;
  private int bannerWidth;
  private int bannerHeigth;
  private int bannersVerticalPadding;

  public FullscreenListBanners(Context context) {
    this.context = context;
    init();
  }

  private void init() {
    res = context.getResources();
    bannerWidth = res.getDimensionPixelSize(R.dimen.fs_image_banner_w);
    bannerHeigth = res.getDimensionPixelSize(R.dimen.fs_image_banner_h);
    bannersVerticalPadding = res.getDimensionPixelSize(R.dimen.banners_vertical_margin);

    LayoutInflater inflater = LayoutInflater.from(context);
    // The layout is inflated without a parent, so callers must attach the result of getView
    // themselves.
    bannerLayout = inflater.inflate(R.layout.layout_fullscreen_list_banners, null);
    bannerLayout.setBackgroundColor(Color.BLACK);
    containerLayout = bannerLayout.findViewById(R.id.llBanners);
  }

  public View getView() {
    return bannerLayout;
  }

  public void setAdView(AdView adView) {
    this.adView = adView;
  }

  /**
   * Each call appends to the children already present, so calling it twice shows the banners
   * twice.
   */
  public void setBanners(ArrayList<Banner> banners) {
    for (Banner banner : banners) {
      // genParams is used here only for its bottom margin, because the width and height are then
      // replaced by the fixed pixel sizes.
      LinearLayout.LayoutParams params = genParams(ViewGroup.LayoutParams.MATCH_PARENT);
      params.width = bannerWidth;
      params.height = bannerHeigth;

      if (banner.bannerType == ResponseParser.BannerType.IMAGE_WITH_TEXT) {
        TextImageBannerView txtImgView = new TextImageBannerView(context, R.layout.layout_fullscreen_list_text_img_banner);
        txtImgView.setBanner(banner);
        View bannerView = txtImgView.getView();

        // A clickConfirmation of 0 opens the site directly, and any other value, such as 1, asks
        // first through the overlay.
        if (banner.clickConfirmation == 0)
          bannerView.setOnClickListener(new GotoSiteClickListener(banner.url));
        else
          bannerView.setOnClickListener(new AddOverlayClickListener(banner.url));
        bannerView.setBackgroundColor(Color.WHITE);
        TextView tvAdText = bannerView.findViewById(R.id.tvAdText);
        // The text is set to black so that it reads on the white background set just above.
        tvAdText.setTextColor(Color.BLACK);

        containerLayout.addView(bannerView, params);
      } else if (banner.bannerType == ResponseParser.BannerType.IMAGE) {

        ImageBanner imgBannView = new ImageBanner(context);
        imgBannView.setBanner(banner);
        View bannerView = imgBannView.getView();

        if (banner.clickConfirmation == 0)
          bannerView.setOnClickListener(new GotoSiteClickListener(banner.url));
        else
          bannerView.setOnClickListener(new AddOverlayClickListener(banner.url));
        bannerView.setBackgroundColor(Color.WHITE);
        containerLayout.addView(bannerView, params);
      }
    }
  }

  private LinearLayout.LayoutParams genParams(int size) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
    // The bottom margin spaces each banner from the next one stacked below it.
    params.bottomMargin = bannersVerticalPadding;
    return params;
  }

  class AddOverlayClickListener implements View.OnClickListener {
    private String url;
    public AddOverlayClickListener(String url) {
      this.url = url;
    }

    @Override
    public void onClick(View view) {
      // While an overlay is shown, further taps do nothing, even on another banner, so the overlay
      // keeps the URL of the first banner tapped.
      if (overlay == null) {
        adView.addView(overlay = createOverlay(context, url));
      }
    }
  }

  class GotoSiteClickListener implements View.OnClickListener {
    private String url;
    public GotoSiteClickListener(String url) {
      this.url = url;
    }

    @Override
    public void onClick(View view) {
      CommonUtils.openSite(context, url);
    }
  }


  /**
   * Clearing the field is what lets the next confirmation tap create a fresh overlay.
   */
  private void removeOverlay() {
    if (overlay != null) {
      adView.removeView(overlay);
      overlay = null;
    }
  }

  private View createOverlay(final Context context, final String url) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View overlay = inflater.inflate(R.layout.layout_overlay_vertical, null);
    Button btnClose = overlay.findViewById(R.id.btnClose);
    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        removeOverlay();
        view.setOnClickListener(new AddOverlayClickListener(url));
      }
    });

    Button btnGoto = overlay.findViewById(R.id.btnGoto);
    btnGoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CommonUtils.openSite(context, url);
      }
    });
    // An alpha of 180 out of 255 makes the overlay about 70 percent opaque black, so the banners
    // still show dimly beneath it.
    overlay.setBackgroundColor(Color.argb(180, 0, 0, 0));
    return overlay;
  }
}
