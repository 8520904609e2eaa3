/*
 * Shared static settings: a log tag, a base URL and two integer sizing values.
 */
package ad.labs.sdk.utils;

public class Constants {
    public static final String TAG = "BannerSdk";
    public static final String ADLAB_URL = "http://m.banner-network.example/";
    public static final int WIDTH_IN_DP_RATIO = 600;
    public static final int STATUS_BAR_HEIGHT = 50;
}
