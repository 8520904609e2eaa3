/*
 * Keeps the last ad server response in the SDK's shared preferences, so a banner can be shown
 * again without a request.
 */
package ad.labs.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    private static final String PREFS_NAME = "ad.labs.sdk";
    private static final String KEY_RESPONSE = "response";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getResponse(Context context) {
        return getPreferences(context).getString(KEY_RESPONSE, null);
    }

    public static void saveResponse(Context context, String response) {
        getPreferences(context).edit().putString(KEY_RESPONSE, response).commit();
    }

    public static void clear(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}
