/*
 * Loads a native ad for fullscreen display in two chained asynchronous steps, then shows it in its
 * own activity. bindAd fetches the icon, that icon is sent for blurring, and the blurred bitmap
 * becomes the background. Only then is the ad reported loaded and, with auto-show on, shown.
 * onBeforeShow passes the ad and both bitmaps to InterstitialNativeAdActivity, whose static
 * isShowing flag the outer class reports.
 */
package biz.rennefen.ads_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads and shows native fullscreen interstitial ads.
 */
final class InterstitialNativeAd extends NativeAdBase {

    private static String TAG = InterstitialNativeAd.class.getSimpleName();

    /**
     * Icon as fetched; it is also the source bitmap for the blur request.
     */
    private Bitmap icon;
    /**
     * Blurred copy of the icon, shown as the full-screen backdrop.
     */
    private Bitmap background;

    /**
     * @param context Interstitial will be shown with this context
     */
    public InterstitialNativeAd(Context context) {
        super(context);
    }

    private void onIconLoaded(Bitmap bitmap) {
        Logger.logDebug(TAG, "onBitmapLoaded()");
        icon = bitmap;
        // The icon itself is blurred to make the background. A blur failure is reported as a load
        // error even though the icon is already held.
        AdsSdk.getInstance().submitBlurRequest(null, bitmap, new ResultCallback<ImageLoadTask.ImageResult>() {
            @Override
            public void onError(int errorCode, String message) {
                Logger.logError(TAG, message);
                notifyError(errorCode);
            }

            @Override
            public void onResult(ImageLoadTask.ImageResult result) {
                onBackgroundBlurred(result.bitmap);
            }
        });
    }

    private void onBackgroundBlurred(Bitmap bitmap) {
        Logger.logDebug(TAG, "onBitmapBlurred()");
        background = bitmap;
        // Loaded is signalled only after both bitmaps are set, so isDataReady already holds when
        // show runs.
        notifyLoaded();
        if (isAutoShow()) {
            show();
        }
    }

    @Override
    protected void bindAd(NativeAd ad) {
        // First step of the chain; a failed fetch stops it before any blur request and reports the
        // callback's error code.
        AdsSdk.getInstance().submitIconRequest(null, ad.getIconUrl(), new ResultCallback<ImageLoadTask.ImageResult>() {
            @Override
            public void onError(int errorCode, String message) {
                Logger.logError(TAG, message);
                notifyError(errorCode);
            }

            @Override
            public void onResult(ImageLoadTask.ImageResult result) {
                onIconLoaded(result.bitmap);
            }
        });
    }

    @Override
    protected boolean isShowing() {
        // Reads the activity's static flag, so it is true while any interstitial screen is open,
        // not only one started by this instance.
        return InterstitialNativeAdActivity.isShowing;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        final Map<String, String> params = new HashMap<String, String>(1);
        params.put("type", "fullscreen");
        return params;
    }

    @Override
    protected String getAdClickedAction() {
        // Each action string is also hard-coded in the activity's broadcast helpers, so the two
        // copies must change together.
        return "biz.rennefen.ads_sdkaction.FULL_SCREEN_CLICKED";
    }

    @Override
    protected String getAdClosedAction() {
        return "biz.rennefen.ads_sdkaction.FULL_SCREEN_CLOSED";
    }

    @Override
    protected String getAdErrorAction() {
        return "biz.rennefen.ads_sdkaction.FULL_SCREEN_ERROR_OCCURRED";
    }

    @Override
    protected boolean isDataReady() {
        // Both steps of the load chain must have finished; a failed blur leaves background null
        // and the ad not ready.
        return icon != null && background != null;
    }

    @Override
    protected void onBeforeShow() {
        final Intent intent = new Intent(context, InterstitialNativeAdActivity.class);
        // The activity reads these keys with getParcelableExtra, so the key strings must match on
        // both sides.
        intent.putExtra("NATIVE_AD", ad);
        intent.putExtra("ICON", icon);
        intent.putExtra("BACKGROUND", background);
        // The context may not be an activity, and starting an activity from such a context needs a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onAdConsumed() {
        // Dropping both bitmaps makes isDataReady false until the next load completes.
        icon = null;
        background = null;
    }

    /**
     * Shows the ad from intent extras or, after recreation, from saved state, and holds closing
     * back behind a remotely configured countdown.
     */
    public static class InterstitialNativeAdActivity extends Activity {

        /**
         * Static, so it is shared by all instances. It is true from a valid onCreate until a
         * destroy that is not a configuration change.
         */
        static boolean isShowing = false;

        private NativeAd nativeAd;
        private Bitmap icon;
        private Bitmap background;

        /**
         * Back presses are ignored until this becomes true.
         */
        private boolean closeButtonVisible;
        /**
         * Wall-clock start of the close countdown in milliseconds, with 0 meaning not started. It
         * is saved so that recreation does not restart the delay.
         */
        private long closeCountdownStart;
        private ImageButton closeButton;
        private final Runnable showCloseButtonTask = new ShowCloseButtonTask();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Lets the window extend beyond the screen insets on API 19 and above.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
            setContentView(R.layout.activity_fullscreen);

            // A null bundle means a fresh launch; otherwise the screen is being recreated, and the
            // countdown start is restored as well.
            if (savedInstanceState == null) {
                final Intent intent = getIntent();
                nativeAd = intent.getParcelableExtra("NATIVE_AD");
                icon = intent.getParcelableExtra("ICON");
                background = intent.getParcelableExtra("BACKGROUND");
            } else {
                nativeAd = savedInstanceState.getParcelable("NATIVE_AD");
                icon = savedInstanceState.getParcelable("ICON");
                background = savedInstanceState.getParcelable("BACKGROUND");
                closeCountdownStart = savedInstanceState.getLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP");
            }

            // Any missing piece ends the screen with an error broadcast before isShowing is set.
            // finish still leads to onDestroy, which also sends the closed broadcast.
            if (nativeAd == null || icon == null || background == null) {
                sendErrorBroadcast(3);
                finish();
                return;
            } else {
                isShowing = true;
            }

            nativeAd.sendImpression();

            closeButton = findViewById(R.id.b_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            final ImageView backgroundView = findViewById(R.id.iv_background);
            backgroundView.setImageBitmap(background);

            final ImageView iconView = findViewById(R.id.iv_icon);
            iconView.setImageBitmap(icon);

            final TextView title = findViewById(R.id.tv_title);
            title.setText(nativeAd.getTitle());

            final RatingBar rating = findViewById(R.id.rating_bar);
            rating.setRating(nativeAd.getRating());

            final TextView vote = findViewById(R.id.tv_ratings);
            // Groups digits by the device locale, e.g. 12345 votes show as 12,345 in an English
            // locale.
            vote.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(nativeAd.getVotes()));

            final TextView description = findViewById(R.id.tv_description);
            description.setText(nativeAd.getDescription());

            final Button googlePlay = findViewById(R.id.b_market);
            // A click hands the view to the ad, broadcasts the click and closes; onDestroy then
            // sends the closed broadcast too.
            googlePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeAd.handleClick(v);
                    sendClickBroadcast();
                    finish();
                }
            });

            // Runs after closeButton is assigned, because an already elapsed countdown shows the
            // button at once.
            scheduleCloseButton();

            final View logoView = findViewById(R.id.rennefen_logo);
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdsSdk.openUrl(InterstitialNativeAdActivity.this, "https://ads-vendor.example");
                }
            });
        }

        @Override
        public void onBackPressed() {
            if (closeButtonVisible) {
                finish();
            }
        }

        /**
         * Reveals the close button after the configured delay in seconds, measured from the first
         * onCreate. With a 5 s delay, a fresh start posts 5000 ms. Recreated 2000 ms later,
         * elapsed is 2000, so 3000 ms is posted. Recreated after 6000 ms, the button shows at
         * once.
         */
        private void scheduleCloseButton() {
            final long elapsed = System.currentTimeMillis() - closeCountdownStart;
            final RemoteConfigManager.AdConfig config = RemoteConfigManager.getInstance().getConfig();
            final int delay = (int) (config.getCloseButtonDelay() * 1000L);
            final long timeout;
            if (closeCountdownStart == 0) {
                closeCountdownStart = System.currentTimeMillis();
                timeout = delay;
            } else if (elapsed >= delay) {
                showCloseButton();
                return;
            } else {
                timeout = delay - elapsed;
            }
            AdsSdk.mainHandler.postDelayed(showCloseButtonTask, timeout);
        }

        private void sendErrorBroadcast(int errorCode) {
            final Intent intent = new Intent("biz.rennefen.ads_sdkaction.FULL_SCREEN_ERROR_OCCURRED");
            intent.putExtra("ERROR_CODE", errorCode);
            sendBroadcast(intent);
        }

        private void sendClosedBroadcast() {
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.FULL_SCREEN_CLOSED"));
        }

        private void sendClickBroadcast() {
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.FULL_SCREEN_CLICKED"));
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // The reveal was posted on a handler shared through AdsSdk, so it is removed here and
            // cannot run against this destroyed instance.
            AdsSdk.mainHandler.removeCallbacks(showCloseButtonTask);
            // a configuration change recreates the screen: the ad is still shown
            if (!isChangingConfigurations()) {
                isShowing = false;
                sendClosedBroadcast();
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelable("NATIVE_AD", nativeAd);
            outState.putParcelable("ICON", icon);
            outState.putParcelable("BACKGROUND", background);
            outState.putLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP", closeCountdownStart);
        }

        private void showCloseButton() {
            closeButton.setVisibility(View.VISIBLE);
            closeButtonVisible = true;
        }

        private final class ShowCloseButtonTask implements Runnable {

            @Override
            public void run() {
                showCloseButton();
            }
        }
    }
}
