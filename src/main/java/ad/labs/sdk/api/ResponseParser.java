/*
 * Turns an ad server response into banners. The response is one JSON object: "secret" is kept
 * for the next request, and "banners" is an array whose items carry "type" (a BannerType name),
 * "bitmap_url", "article", "url", "background_color" and "font_color" ("#RRGGBB" or
 * "#AARRGGBB"), "video_url", "video_duration", "click_confirmation" and "delay". A colour that is
 * missing or unreadable is -1; an item of an unknown type is left out, and a missing, empty or
 * broken response gives no banners.
 */
package ad.labs.sdk.api;

import ad.labs.sdk.models.Banner;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

  public enum BannerType {
    IMAGE, IMAGE_WITH_TEXT, FULLSCREEN_IMAGE, FULLSCREEN_VIDEO, FULLSCREEN_LIST
  }

  private static String secret;

  private JSONObject response;

  public ResponseParser(String response) {
    try {
      this.response = new JSONObject(response);
    } catch (JSONException | NullPointerException e) {
      this.response = null;
    }
  }

  public ResponseParser(JSONObject response) {
    this.response = response;
  }

  public static String getSecret() {
    return secret;
  }

  public ArrayList<Banner> getBanners() {
    ArrayList<Banner> banners = new ArrayList<Banner>();
    if (response == null) {
      return banners;
    }
    if (response.has("secret")) {
      secret = response.optString("secret");
    }
    JSONArray items = response.optJSONArray("banners");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      BannerType type = item == null ? null : parseType(item.optString("type"));
      if (type == null) {
        continue;
      }
      Banner banner = new Banner();
      banner.bannerType = type;
      banner.bitmapUrl = item.optString("bitmap_url", null);
      banner.article = item.optString("article", null);
      banner.url = item.optString("url", null);
      banner.backgroundColor = parseColor(item.optString("background_color"));
      banner.fontColor = parseColor(item.optString("font_color"));
      banner.videoUrl = item.optString("video_url", null);
      banner.videoDuration = item.optInt("video_duration");
      banner.clickConfirmation = item.optInt("click_confirmation");
      banner.delay = item.optInt("delay");
      banners.add(banner);
    }
    return banners;
  }

  private static BannerType parseType(String name) {
    try {
      return BannerType.valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static int parseColor(String color) {
    try {
      return Color.parseColor(color);
    } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
      return -1;
    }
  }
}
