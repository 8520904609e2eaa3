/*
 * Builds and posts an ad banner request for one app ID, then hands the parsed banners to a
 * listener. getBanner copies the fields of an AdTarget into form parameters and posts them through
 * one shared client to the URL from getServerUrl. On success it stores the raw JSON through
 * PreferenceUtils, then parses it with ResponseParser. Each outcome ends in a single listener
 * call, and a ResponseResult tells them apart.
 */
package ad.labs.sdk.api;

import ad.labs.sdk.models.AdTarget;
import ad.labs.sdk.models.Banner;
import ad.labs.sdk.utils.PreferenceUtils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdLabAsyncHttpClient {

  public enum ResponseResult {
    OK, ERROR
  }

  public interface LoadBannerListener {
    void onLoadComplete(ArrayList<Banner> banners, ResponseResult result);
  }

  /**
   * A single static AsyncHttpClient serves every getBanner call, so all requests share its
   * settings.
   */
  private static AsyncHttpClient client = new AsyncHttpClient();

  private static final String SERVER = "https://ads.example/show/";
  private static final String OUTPUT_FORMAT_JSON = "/?div=plainJson&no_shy=1";

  public static final String POST_PARAM_AREA_ID = "area_id";

  public static final String POST_PARAM_DEVICE_ID = "device_id";
  public static final String POST_PARAM_DEVICE_MODEL = "device_model";
  public static final String POST_PARAM_DEVICE_BRAND = "device_brand";
  public static final String POST_PARAM_DEVICE_OS_VERSION = "device_os_version";
  public static final String POST_PARAM_DEVICE_DENSITY = "device_density";
  public static final String POST_PARAM_COUNTRY = "country";
  public static final String POST_PARAM_SCREEN_WIDTH = "screen_width";
  public static final String POST_PARAM_SCREEN_HEIGHT = "screen_height";
  public static final String POST_PARAM_IS_TABLET = "is_tablet";
  public static final String POST_PARAM_LATITUDE = "latitude";
  public static final String POST_PARAM_LONGITUDE = "longitude";
  public static final String POST_PARAM_SECRET = "secret";

  public static final String POST_PARAM_WIFI_MAC = "wifi_mac";
  public static final String POST_PARAM_ODIN1 = "odin1_id";
  public static final String POST_PARAM_WIFI_ACTIVE = "wifi_active";
  public static final String POST_PARAM_WIMAX_ACTIVE = "4g_active";

  /**
   * For appID "42" this yields SERVER + "42" + "/?div=plainJson&no_shy=1", so the JSON format
   * query always follows the ID path segment.
   */
  public static String getServerUrl(String appID) {
    return SERVER + appID + OUTPUT_FORMAT_JSON;
  }

  public static void getBanner(final Context context, String appID, final AdTarget target, final LoadBannerListener listener) {
    String serverUrl = getServerUrl(appID);
    Log.d("AdLab", "serverUrl=" + serverUrl);

    RequestParams params = new RequestParams();
    params.put(POST_PARAM_DEVICE_ID, target.getDeviceId());
    params.put(POST_PARAM_DEVICE_MODEL, target.getDeviceModel());
    params.put(POST_PARAM_DEVICE_BRAND, target.getDeviceBrand());
    params.put(POST_PARAM_DEVICE_OS_VERSION, target.getDeviceOSVersion());
    params.put(POST_PARAM_COUNTRY, target.getCountry());
    params.put(POST_PARAM_SCREEN_WIDTH, String.valueOf(target.getScreenWidth()));
    params.put(POST_PARAM_SCREEN_HEIGHT, String.valueOf(target.getScreenHeight()));
    params.put(POST_PARAM_WIFI_ACTIVE, String.valueOf(target.getWifiActive()));
    params.put(POST_PARAM_WIMAX_ACTIVE, String.valueOf(target.getLTEActive()));

    // The tablet flag is sent as "1" or "0" rather than as "true" or "false".
    int isTabletIndex = target.isTablet() ? 1 : 0;
    params.put(POST_PARAM_IS_TABLET, String.valueOf(isTabletIndex));

    // When ResponseParser holds no secret, an empty string is used, so the secret parameter is
    // still always posted.
    String secret = ResponseParser.getSecret() != null ? ResponseParser.getSecret() : "";

    // The MAC parameter is sent only when it is known, while the ODIN parameter below is put
    // unconditionally.
    if (target.getMACAddress() != null) {
      params.put(POST_PARAM_WIFI_MAC, target.getMACAddress());
    }

    params.put(POST_PARAM_ODIN1, target.getODIN());

    // Latitude and longitude are sent together, and only when the target has a location.
    if (target.getLocation() != null) {
      Location location = target.getLocation();
      params.put(POST_PARAM_LATITUDE, String.valueOf(location.getLatitude()));
      params.put(POST_PARAM_LONGITUDE, String.valueOf(location.getLongitude()));
    }

    Log.d("AdLab", "params=" + params);
    // the secret is added after logging so it never reaches the log
    params.put(POST_PARAM_SECRET, secret);

    client.post(context, serverUrl, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(JSONObject response) {
        Log.d("AdLab", "response=" + response);
        // The clear runs before the save, so the response just saved is not wiped by it.
        PreferenceUtils.clear(context);
        PreferenceUtils.saveResponse(context, response.toString());
        ResponseParser parser = new ResponseParser(response);
        listener.onLoadComplete(parser.getBanners(), ResponseResult.OK);
      }

      @Override
      public void onFailure(Throwable e, String s) {
        Log.d("AdLab", "error response=" + s);
        // Failures pass an empty list rather than null, so listeners can iterate the banners
        // without a null check.
        listener.onLoadComplete(new ArrayList<Banner>(), ResponseResult.ERROR);
      }

      // no answer at all (server down) or a JSON error answer arrives here
      @Override
      public void onFailure(Throwable e, JSONObject errorResponse) {
        // String.valueOf turns a null errorResponse into "null", so the string handler still logs
        // it and reports ERROR.
        onFailure(e, String.valueOf(errorResponse));
      }
    });
  }
}
