/*
 * Small helpers shared by the banners.
 */
package ad.labs.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommonUtils {

    /**
     * Opens the url in the browser, in a new task so that any context can start it.
     */
    public static void openSite(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
