/*
 * Collects the SDK's fixed endpoints, a shared timestamp format and a list of daily time offsets.
 * Every endpoint goes through uri(), so one system property, read during class initialization,
 * redirects all of them at once.
 */
package biz.rennefen.ads_sdk;

import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Global to all library components constants.
 */
final class AdsConstants {
    public static final Uri adServerUri = uri("http://server-one.example/ads-api-v3");

    // URLs
    public static final Uri sdkLogUri = uri("http://server-two.example/api/v1.0/clk/sdk/banner/request");
    public static final Uri nativeUnitsUri = uri("https://server-three.example/api/v2.0/units/native");
    public static final Uri dialogAdsDataUri = uri("http://server-four.example/SDK/dialogads/data.json");
    public static final Uri defaultSettingsUri = uri("http://server-four.example/SDK/default_settings/data.json");

    // The "rennefen.ads_server" system property (scheme://host:port) points every URI at that server
    private static Uri uri(String url) {
        String server = System.getProperty("rennefen.ads_server");
        return server == null ? Uri.parse(url) : Uri.parse(server + Uri.parse(url).getPath());
    }

    // formats
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Offsets from midnight in milliseconds, in ascending order. For example, 18:20 is
     * (18*60+20)*60*1000 = 66,000,000.
     */
    public static final ArrayList<Long> timeSlots = new ArrayList<Long>() {
        {
            add(8 * 60 * 60 * 1000L); // 08:00
            add(13 * 60 * 60 * 1000L); // 13:00
            add((18 * 60 + 20) * 60 * 1000L); // 18:20
            add(21 * 60 * 60 * 1000L); // 21:00
        }
    };
}
