package biz.rennefen.ads_sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Entry point of the SDK: call {@link #init(Context)} once before loading any ad.
 * Error codes that listeners receive: 0 network error, 3 internal error, 4 invalid request, 5 no ads.
 */
public final class AdsSdk {
    private static final String TAG = AdsSdk.class.getSimpleName();
    /**
     * A cached pool has no thread limit, so every task submitted at once gets its own thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Callbacks without their own handler are delivered on the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until init; a later init replaces it.
     */
    private static volatile AdsSdk instance;

    private final Context context;

    private AdsSdk(Context context) {
        this.context = context;
    }

    public static AdsSdk getInstance() {
        return instance;
    }

    /**
     * Starts the SDK: loads the remote settings and the dialog texts and schedules their refresh.
     */
    public static void init(Context context) {
        // The application context is kept, so the singleton holds on to no Activity.
        instance = new AdsSdk(context.getApplicationContext());
        RemoteConfigManager.init(context);
        CategoryContentCache.init(context);
    }

    SharedPreferences getPrefs() {
        return context.getSharedPreferences("biz.rennefen.ads_sdk", Context.MODE_PRIVATE);
    }

    // target 1: the placement for the request's key (AdPlacement); target 2: the site's native ads (ArrayList<NativeAd>)
    <T> Future<?> submitAdRequest(ResultCallback<T> callback, final PlacementAdRequest request) {
        return submit(new ResultTask<T>(callback, mainHandler) {
            @Override
            @SuppressWarnings("unchecked")
            public T call() throws Exception {
                // The cast is unchecked: when T does not match the target's type, the error only
                // appears where the callback uses the result.
                return (T) requestAd(request);
            }
        });
    }

    Future<?> submitIconRequest(Handler handler, String url, ResultCallback<ImageLoadTask.ImageResult> callback) {
        // A null handler means delivery on the main thread.
        return submit(new ImageLoadTask(callback, handler == null ? mainHandler : handler, url, null));
    }

    Future<?> submitBlurRequest(Handler handler, Bitmap bitmap, ResultCallback<ImageLoadTask.ImageResult> callback) {
        return submit(new ImageLoadTask(callback, handler == null ? mainHandler : handler, null, bitmap));
    }

    Future<?> submitListRequest(ResultCallback<List<CategoryContentCache.CategoryEntry>> callback) {
        return submit(new ResultTask<List<CategoryContentCache.CategoryEntry>>(callback, mainHandler) {
            @Override
            public List<CategoryContentCache.CategoryEntry> call() throws Exception {
                return parseCategories(download(AdsConstants.dialogAdsDataUri.toString()));
            }
        });
    }

    Future<?> submitConfigRequest(ResultCallback<RemoteConfigManager.AdConfig> callback) {
        return submit(new ResultTask<RemoteConfigManager.AdConfig>(callback, mainHandler) {
            @Override
            public RemoteConfigManager.AdConfig call() throws Exception {
                return parseConfig(new JSONObject(download(AdsConstants.defaultSettingsUri.toString())));
            }
        });
    }

    void trackUrl(String url) {
        submit(new ImpressionSender(url));
    }

    void dispatchEvents(AdPlacement placement) {
        trackUrl(placement.getEpomImpression());
        trackUrl(placement.getNetworkImpression());
    }

    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may be the application context, and starting an activity from
        // outside an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void cancelFuture(Future<?> future) {
        if (future != null) {
            // Interrupts the task if it is already running; a null future is ignored.
            future.cancel(true);
        }
    }

    // Folds the internal error codes into the ones listeners receive
    static int normalizeCode(int errorCode) {
        // Example: 10 and 16 become 3; 0, 4 and 5 stay as they are.
        return errorCode == 0 || errorCode == 4 || errorCode == 5 ? errorCode : 3;
    }

    /**
     * Also covers the internal codes 10, 11 and 16, which normalizeCode folds into 3 before
     * listeners see them.
     */
    static String errorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return "Network error";
            case 4:
                return "Invalid ad request";
            case 5:
                return "No ads to show";
            case 10:
                return "Malformed server response";
            case 11:
                return "Malformed URL";
            case 16:
                return "Impression not accepted";
            default:
                return "Internal error";
        }
    }

    private static <T> Future<T> submit(ResultTask<T> task) {
        FutureTask<T> future = CallbackFutureTask.create(task);
        // The returned future lets callers cancel the request.
        executor.execute(future);
        return future;
    }

    static InputStream openStream(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int responseCode = connection.getResponseCode();
        // Any status other than 200, redirects included, is an error. The connection is closed
        // here only on error; otherwise the caller closes the stream.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server answered " + responseCode + " to " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8 whatever the response says. The
     * stream is closed even if a read fails.
     */
    private static String download(String url) throws IOException {
        InputStream in = openStream(url);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private Object requestAd(PlacementAdRequest request) throws IOException, JSONException {
        // Target 1 asks for a placement; any other target asks for the native ads.
        boolean placement = request.getTarget() == 1;
        Uri.Builder uri = (placement ? AdsConstants.adServerUri : AdsConstants.nativeUnitsUri).buildUpon();
        appendParam(uri, "key", request.getPlacementKey());
        appendParam(uri, "site_id", request.getSiteId());
        appendParam(uri, "hash", request.getHash());
        AdRequest adRequest = request.getAdRequest();
        if (adRequest != null) {
            appendParam(uri, "facebook_name", adRequest.getFacebookName());
            appendParam(uri, "facebook_id", adRequest.getFacebookId());
            appendParam(uri, "vk_name", adRequest.getVkName());
            appendParam(uri, "vk_id", adRequest.getVkId());
            appendParam(uri, "google_name", adRequest.getGoogleName());
            appendParam(uri, "google_id", adRequest.getGoogleId());
            // Double.MIN_VALUE is the smallest positive double and marks "no location". Longitude
            // is sent only together with latitude.
            if (adRequest.getLatitude() != Double.MIN_VALUE) {
                appendParam(uri, "latitude", String.valueOf(adRequest.getLatitude()));
                appendParam(uri, "longitude", String.valueOf(adRequest.getLongitude()));
            }
            appendParam(uri, "timezone", adRequest.getTimeZone().getID());
        }
        if (request.getAdditionalUrlParameters() != null) {
            // Appended after the built-in parameters; a repeated name is sent twice rather than
            // replaced.
            for (Map.Entry<String, String> param : request.getAdditionalUrlParameters().entrySet()) {
                appendParam(uri, param.getKey(), param.getValue());
            }
        }
        appendParam(uri, "advertising_id", advertisingId());
        String url = uri.build().toString();
        // The URL is recorded before the download, so it is kept even when the request fails.
        request.setUrl(url);

        // The request's start and end times are reported for every attempt. success stays false
        // when the download or the parsing throws.
        long requestDate = System.currentTimeMillis();
        boolean success = false;
        try {
            String response = download(url);
            Object result = placement ? parsePlacement(new JSONObject(response), request) : parseNativeAds(new JSONArray(response));
            success = true;
            return result;
        } finally {
            // Submitted straight to the executor, so no callback learns of this report.
            executor.submit(new ImpressionRequestTask(url, requestDate, System.currentTimeMillis(), success));
        }
    }

    private static void appendParam(Uri.Builder uri, String name, String value) {
        // A null value leaves the parameter out of the URL.
        if (value != null) {
            uri.appendQueryParameter(name, value);
        }
    }

    // The advertising id, where Google Play services are there to give one
    private String advertisingId() {
        // Any failure, including reflection errors, gives null, and the request is sent without
        // advertising_id.
        try {
            Object info = ReflectionUtil.getAdvertisingIdInfo(context);
            return (String) ReflectionUtil.invokeInstanceMethod(info, "getId", new Class<?>[0]);
        } catch (Exception e) {
            Logger.logDebug(TAG, "No advertising id: " + e);
            return null;
        }
    }

    private static AdPlacement parsePlacement(JSONObject json, PlacementAdRequest request) throws JSONException, AdsException {
        // A missing or false "success" counts as no ad (code 5). A missing field below throws
        // JSONException.
        if (!json.optBoolean("success")) {
            throw new AdsException("No ad for the placement " + request.getPlacementKey(), null, 5);
        }
        return new AdPlacement(true, json.getString("epomImpression"), json.getString("networkImpression"),
                json.getString("code"), request, json.getInt("widthPixels"), json.getInt("heightPixels"));
    }

    private static ArrayList<NativeAd> parseNativeAds(JSONArray array) throws JSONException, AdsException {
        // One malformed entry fails the whole list. An empty array is turned into "no ads" (code
        // 5).
        ArrayList<NativeAd> ads = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            JSONArray categoryArray = json.getJSONArray("categories");
            NativeAd.NativeAdCategory[] categories = new NativeAd.NativeAdCategory[categoryArray.length()];
            for (int j = 0; j < categories.length; j++) {
                JSONObject category = categoryArray.getJSONObject(j);
                categories[j] = new NativeAd.NativeAdCategory(category.getInt("id"), category.getString("name"));
            }
            ads.add(new NativeAd(json.getInt("offerId"), json.getString("bundleId"), json.getString("iconUrl"),
                    json.getString("landingUrl"), categories, json.getString("clickUrl"), json.getString("title"),
                    json.getString("impressionUrl"), (float) json.getDouble("rating"), json.getInt("votes"),
                    json.getString("description")));
        }
        if (ads.isEmpty()) {
            throw new AdsException("The server has no ads for this site", null, 5);
        }
        return ads;
    }

    private static List<CategoryContentCache.CategoryEntry> parseCategories(String response) throws JSONException {
        JSONArray array = new JSONArray(response);
        List<CategoryContentCache.CategoryEntry> categories = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            JSONArray idArray = json.getJSONArray("ids");
            Set<Integer> ids = new HashSet<>();
            for (int j = 0; j < idArray.length(); j++) {
                // Duplicate ids collapse into one.
                ids.add(idArray.getInt(j));
            }
            categories.add(new CategoryContentCache.CategoryEntry(json.getString("name"), ids,
                    new CategoryContentCache.CategoryEntry.CategoryTexts(
                            strings(json.getJSONArray("titles")), strings(json.getJSONArray("descriptions")))));
        }
        return categories;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    // Settings missing from the JSON keep the builder's defaults
    private static RemoteConfigManager.AdConfig parseConfig(JSONObject json) {
        // Defaults are taken from a fresh builder. optInt also falls back to them when a value is
        // not a number.
        RemoteConfigManager.AdConfig defaults = new RemoteConfigManager.AdConfig.AdConfigBuilder().build();
        return new RemoteConfigManager.AdConfig.AdConfigBuilder()
                .setLocale(json.optString("locale", defaults.getLocale()))
                .setRefreshInterval(json.optInt("refreshInterval", defaults.getRefreshInterval()))
                .setAdSizePercent(json.optInt("closeDelay", defaults.getAdSizePercent()))
                .setCloseButtonDelay(json.optInt("maxRetries", defaults.getCloseButtonDelay()))
                .setConnectTimeout(json.optInt("connectTimeout", defaults.getConnectTimeout()))
                .setReadTimeout(json.optInt("readTimeout", defaults.getReadTimeout()))
                .setCacheDuration(json.optInt("cacheDuration", defaults.getCacheDuration()))
                .build();
    }
}
