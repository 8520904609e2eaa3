/*
 * Checks how ResponseParser turns a JSON answer into Banner objects and a secret. The first test
 * feeds one full IMAGE_WITH_TEXT entry, one BILLBOARD entry and one FULLSCREEN_VIDEO entry with a
 * bad colour, then checks each parsed field. The second test checks that null, non-JSON and
 * empty-object inputs yield empty lists. Because getSecret is static, the secret from the last
 * good parse carries across parser instances, and the tests check for that.
 */
package ad.labs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ad.labs.sdk.api.ResponseParser;
import ad.labs.sdk.api.ResponseParser.BannerType;
import ad.labs.sdk.models.Banner;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void readsEveryFieldAndLeavesOutUnknownTypes() {
        ArrayList<Banner> banners = new ResponseParser("{\"secret\":\"s1\",\"banners\":["
                + "{\"type\":\"IMAGE_WITH_TEXT\",\"bitmap_url\":\"http://a/i.png\",\"article\":\"Hi\",\"url\":\"http://a/\","
                + "\"background_color\":\"#102030\",\"font_color\":\"#80FF0000\",\"video_url\":\"http://a/v.mp4\","
                + "\"video_duration\":7,\"click_confirmation\":1,\"delay\":4},"
                + "{\"type\":\"BILLBOARD\"},"
                + "{\"type\":\"FULLSCREEN_VIDEO\",\"background_color\":\"blue-ish\"}]}").getBanners();
        // Only two entries come back: the BILLBOARD entry is not in the result, so the
        // FULLSCREEN_VIDEO entry moves to index 1.
        assertEquals(2, banners.size());
        Banner banner = banners.get(0);
        assertEquals(BannerType.IMAGE_WITH_TEXT, banner.bannerType);
        assertEquals("http://a/i.png", banner.bitmapUrl);
        assertEquals("Hi", banner.article);
        assertEquals("http://a/", banner.url);
        // A six-digit colour gains an opaque alpha: "#102030" becomes 0xFF102030. "#80FF0000"
        // keeps its own alpha of 0x80.
        assertEquals(0xFF102030, banner.backgroundColor);
        assertEquals(0x80FF0000, banner.fontColor);
        assertEquals("http://a/v.mp4", banner.videoUrl);
        assertEquals(7, banner.videoDuration);
        assertEquals(1, banner.clickConfirmation);
        assertEquals(4, banner.delay);
        assertEquals(BannerType.FULLSCREEN_VIDEO, banners.get(1).bannerType);
        // Both the unparseable "blue-ish" and the absent font_color come out as -1, which is
        // 0xFFFFFFFF.
        assertEquals(-1, banners.get(1).backgroundColor);
        assertEquals(-1, banners.get(1).fontColor);
        assertEquals("s1", ResponseParser.getSecret());
    }

    @Test
    public void missingOrBrokenResponseGivesNoBannersAndKeepsSecret() {
        // Parses a valid answer first, so the static secret holds a known value whatever order the
        // tests run in.
        new ResponseParser("{\"secret\":\"kept\",\"banners\":[]}").getBanners();
        // The cast makes the null argument select the String constructor.
        assertTrue(new ResponseParser((String) null).getBanners().isEmpty());
        assertTrue(new ResponseParser("not json").getBanners().isEmpty());
        assertTrue(new ResponseParser("{}").getBanners().isEmpty());
        assertEquals("kept", ResponseParser.getSecret());
    }
}
