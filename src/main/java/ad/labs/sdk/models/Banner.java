/*
 * Plain data holder for one ad banner: image and video URLs, text, destination link, colours, a
 * type from ResponseParser and integer timing values. Fields are public and set directly by other
 * code; the getters return them unchanged.
 */
package ad.labs.sdk.models;

import ad.labs.sdk.api.ResponseParser;

public class Banner {

	public String bitmapUrl;
    public String article;
    public String url;
    public int backgroundColor;
    public int fontColor;
    public ResponseParser.BannerType bannerType;
    public String videoUrl;
    public int videoDuration;
    public int clickConfirmation;
    public int delay;

    public String getBitmapUrl() {
        return bitmapUrl;
    }

    public String getArticle() {
        return article;
    }

    /**
     * Returns the url field; the getter name differs from the field name.
     */
    public String getDestinationUrl() {
        return url;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public ResponseParser.BannerType getBannerType() {
        return bannerType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public int getClickConfirmation() {
        return clickConfirmation;
    }

    public int getDelay() {
        return delay;
    }



    @Override
    public String toString() {
        // Joins type, article and image URL with single spaces; null fields print as "null".
        return bannerType + " " + article + " " + bitmapUrl;
    }
}
