/*
 * Size of a small banner in pixels: as wide as the screen up to WIDTH_IN_DP_RATIO dp, and
 * STATUS_BAR_HEIGHT dp high.
 */
package ad.labs.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class BannerSizeUtils {

    public static int getBannerWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, (int) (Constants.WIDTH_IN_DP_RATIO * metrics.density));
    }

    public static int getBannerHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (Constants.STATUS_BAR_HEIGHT * metrics.density);
    }
}
