/*
 * The device facts sent with each banner request, read once from the device when the target is
 * made: ids, model and OS, country, screen, network state, tablet or not, and the last known
 * location. The MAC address and the location are null where the device does not give them.
 */
package ad.labs.sdk.models;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * All fields are filled once in the constructor and only read afterwards; model, brand and OS
 * version are read from Build on each call, and the ODIN hash is computed on each call.
 */
public class AdTarget {

    private String deviceId;
    private String country;
    private int screenWidth;
    private int screenHeight;
    private boolean wifiActive;
    private boolean lteActive;
    private boolean tablet;
    private String macAddress;
    private Location location;

    public AdTarget(Context context, String appId) {
        // ANDROID_ID can come back null, which getODIN turns into a null hash.
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        country = Locale.getDefault().getCountry();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The mask keeps only the size bucket, so LARGE and XLARGE count as tablet while SMALL and
        // NORMAL do not.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        tablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo gives null for a network type the device lacks; isConnected turns that
        // into false.
        wifiActive = isConnected(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        lteActive = isConnected(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX));

        // The Wi-Fi manager is taken from the application context; a missing manager or connection
        // info leaves the MAC address null.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
        macAddress = wifiInfo == null ? null : wifiInfo.getMacAddress();

        // Without location permission the call throws SecurityException, and without the network
        // provider IllegalArgumentException; either leaves location null instead of failing
        // construction.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            location = null;
        }
    }

    private static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCountry() {
        return country;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean getWifiActive() {
        return wifiActive;
    }

    public boolean getLTEActive() {
        return lteActive;
    }

    public boolean isTablet() {
        return tablet;
    }

    public String getMACAddress() {
        return macAddress;
    }

    /**
     * ODIN-1: the SHA-1 of the device id, in lower-case hex.
     */
    public String getODIN() {
        // No device id means no hash, not a hash of an empty string.
        if (deviceId == null) {
            return null;
        }
        try {
            StringBuilder odin = new StringBuilder();
            // The id is hashed in the platform's default charset; each of the 20 digest bytes
            // becomes two lower-case hex digits, negative bytes included (byte -1 prints "ff"),
            // giving 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(deviceId.getBytes())) {
                odin.append(String.format("%02x", b));
            }
            return odin.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public Location getLocation() {
        return location;
    }
}
