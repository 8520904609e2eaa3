/*
 * Shows a full-screen ad in an AdView and reports its life cycle to other components through
 * sticky broadcasts. onCreate wires the listener and takes the publisher ID from the launching
 * intent, and onResume then requests the ad. Each listener callback sends one of four sticky
 * actions, and onDestroy removes all four so a later screen does not receive stale results.
 * Because the broadcasts are sticky, a receiver registered after the event still gets the latest
 * one until it is removed.
 */
package ad.labs.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class AdLabActivity extends Activity {

    /**
     * Static, so an ID passed in one launch stays in place for later launches that carry no ad_id
     * extra.
     */
    private static String ADLAB_FULL_SCR_PUB_ID = "YOUR_PUBLISHER_ID";//publisher ID for full screen banner

    /**
     * Intent extra key that overrides the publisher ID for this and later launches.
     */
    public static final String AD_ID_EXTRA = "ad_id";
    public static final String CLOSE_FULLSCREEN_ACTION = "ad.labs.sdk.CLOSE_FULLSCREEN_ACTION";
    public static final String CLICK_FULLSCREEN_ACTION = "ad.labs.sdk.CLICK_FULLSCREEN_ACTION";
    public static final String REQUEST_FAILED_FULLSCREEN_ACTION = "ad.labs.sdk.REQUEST_FAILED_FULLSCREEN_ACTION";
    public static final String LOAD_FULLSCREEN_ACTION = "ad.labs.sdk.LOAD_FULLSCREEN_ACTION";
    
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_NoTitleBar);
        setContentView(R.layout.activity_adlab);
        adView = findViewById(R.id.adView);
        // Set before any loadAd call in onResume, so no callback is missed.
        adView.setOnAdRequestListener(adListener);
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey(AD_ID_EXTRA)) {
                ADLAB_FULL_SCR_PUB_ID = extras.getString(AD_ID_EXTRA);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen requests a fresh ad.
        adView.loadAd(ADLAB_FULL_SCR_PUB_ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent actionIntent = new Intent(CLOSE_FULLSCREEN_ACTION);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent after super.onBackPressed, which finishes the activity; onDestroy later removes
        // this sticky close.
        sendStickyBroadcast(actionIntent);
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears every sticky action this class can send, so a receiver registered after this
        // screen is gone does not see an old close, failure, load or click.
        Intent actionIntent = new Intent(AdLabActivity.CLOSE_FULLSCREEN_ACTION);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        removeStickyBroadcast(actionIntent);
        
        actionIntent = new Intent(AdLabActivity.REQUEST_FAILED_FULLSCREEN_ACTION);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        removeStickyBroadcast(actionIntent);
        
        actionIntent = new Intent(AdLabActivity.LOAD_FULLSCREEN_ACTION);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        removeStickyBroadcast(actionIntent);
        
        actionIntent = new Intent(AdLabActivity.CLICK_FULLSCREEN_ACTION);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        removeStickyBroadcast(actionIntent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The platform calls this only for configuration changes the activity declares it handles;
        // the view then reuses its cached ad instead of requesting a new one.
        adView.restoreAdFromCache();
    }

    /**
     * Maps each ad event to one sticky broadcast with the default category, which receivers'
     * intent filters must include to match.
     */
    private AdView.OnAdRequestListener adListener = new AdView.OnAdRequestListener() {
        @Override
        public void onAdRequestFailed() {
            Intent actionIntent = new Intent(REQUEST_FAILED_FULLSCREEN_ACTION);
            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendStickyBroadcast(actionIntent);
        }
        @Override
        public void onAdLoaded() {
            Intent actionIntent = new Intent(LOAD_FULLSCREEN_ACTION);
            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendStickyBroadcast(actionIntent);
        }
        @Override
        public void onAdClose() {
            Intent actionIntent = new Intent(CLOSE_FULLSCREEN_ACTION);
            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendStickyBroadcast(actionIntent);
        }
        @Override
        public void onAdClick() {
            Intent actionIntent = new Intent(CLICK_FULLSCREEN_ACTION);
            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendStickyBroadcast(actionIntent);
        }
    };
}
