/*
 * The Universal Image Loader set-up shared by the banners: the loader's configuration and the
 * options each banner image is shown with.
 */
package ad.labs.sdk.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderUtils {

    public static ImageLoaderConfiguration createUILConfig(Context context) {
        return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(createUILDisplayOpts(context))
                .build();
    }

    public static DisplayImageOptions createUILDisplayOpts(Context context) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
