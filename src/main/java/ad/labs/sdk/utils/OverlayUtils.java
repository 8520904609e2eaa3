/*
 * Builds a dimmed overlay with close and go-to buttons for an AdView and later removes it.
 * createOverlay keeps the inflated view in a field and returns it without attaching it, so the
 * caller must add it to the AdView; the close button removes it through that same field.
 */
package ad.labs.sdk.utils;

import ad.labs.sdk.AdView;
import ad.labs.sdk.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class OverlayUtils {
    private View overlay;
    private AdView adView;
    private LayoutInflater inflater;
    private Context context;

    public OverlayUtils(Context context, AdView adView) {
        this.context = context;
        this.adView = adView;
        inflater = LayoutInflater.from(context);
    }

    public View createOverlay(final String url) {
        overlay = inflater.inflate(
                R.layout.layout_overlay_vertical, null);
        Button btnClose = overlay.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOverlay();
                // After the first click the close listener is replaced; since removeOverlay has
                // just nulled the field, the new listener adds a view only if createOverlay has
                // stored another overlay since.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (overlay != null)
                            adView.addView(overlay);
                    }
                });
            }
        });

        Button btnGoto = overlay.findViewById(R.id.btnGoto);
        btnGoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openSite(context, url);
            }
        });

        // Alpha 180 of 255 gives black at about 71% opacity.
        overlay.setBackgroundColor(Color.argb(180, 0, 0, 0));
        return overlay;
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    private void removeOverlay() {
        if (overlay != null) {
            adView.removeView(overlay);
            overlay = null;
        }
    }
}
