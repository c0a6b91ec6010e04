/*
 * Loads a native ad for a pop-up dialog and shows it in its own activity once the icon is fetched.
 * bindAd requests the icon; on success the ad is reported loaded and, with auto-show on, shown,
 * and on failure the callback's error code is reported. onBeforeShow passes the ad, the icon and
 * the template number as intent extras to PopUpAdActivity, whose static isShowing flag the outer
 * class reports. The template is also sent as a request parameter, and it selects the activity's
 * layout, placement and fields.
 */
package biz.rennefen.ads_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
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
 * Loads and shows native pop-up interstitial ads.
 */
public final class PopUpAd extends NativeAdBase {

    private static String TAG = PopUpAd.class.getSimpleName();

    /**
     * Template number sent with the request and to the activity. 0 and 1 pick the dialog layout,
     * and 0 and 2 pin the window to the bottom. Nothing in this class changes it from 1.
     */
    private int template = 1;

    private Bitmap icon;

    /**
     * @param context UI will be shown with this context
     */
    public PopUpAd(Context context) {
        super(context);
    }

    private void onIconLoaded(Bitmap bitmap) {
        Logger.logDebug(TAG, "onBitmapLoaded()");
        icon = bitmap;
        // The icon is the only asset, so the ad counts as loaded as soon as it arrives.
        notifyLoaded();

        if (isAutoShow()) {
            show();
        }
    }

    @Override
    protected void bindAd(NativeAd ad) {
        // A failed fetch leaves icon null, so isDataReady stays false and only the error is
        // reported.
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
        // The static flag spans all pop-up screens, not just one launched by this instance.
        return PopUpAdActivity.isShowing;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        final Map<String, String> params = new HashMap<String, String>(2);
        params.put("type", "interstitial");
        // Sent as text, e.g. "1" for the default template.
        params.put("template", String.valueOf(template));
        return params;
    }

    @Override
    protected String getAdClickedAction() {
        // Each action string is repeated literally in the activity's broadcast helpers, so both
        // copies must change together.
        return "biz.rennefen.ads_sdkaction.NATIVE_DIALOG_CLICKED";
    }

    @Override
    protected String getAdClosedAction() {
        return "biz.rennefen.ads_sdkaction.NATIVE_DIALOG_CLOSED";
    }

    @Override
    protected String getAdErrorAction() {
        return "biz.rennefen.ads_sdkaction.NATIVE_DIALOG_ERROR_OCCURRED";
    }

    @Override
    protected boolean isDataReady() {
        return icon != null;
    }

    @Override
    protected void onBeforeShow() {
        final Intent intent = new Intent(context, PopUpAdActivity.class);
        intent.putExtra("NATIVE_AD", ad);
        intent.putExtra("ICON", icon);
        // Read back with getIntExtra and a default of 1, so a missing extra falls back to the
        // dialog layout.
        intent.putExtra("TYPE", template);
        // The context need not be an activity, and starting an activity from such a context needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onAdConsumed() {
        // Clearing the icon makes isDataReady false until the next load.
        icon = null;
    }

    /**
     * Dialog-style screen whose layout, window gravity, logo position and description field depend
     * on the template number. Its close control appears after a remotely configured delay.
     */
    public static final class PopUpAdActivity extends Activity {

        /**
         * Static and shared by all instances; true from a valid onCreate until a destroy that is
         * not a configuration change.
         */
        static boolean isShowing = false;

        private int type;
        private NativeAd nativeAd;
        private Bitmap icon;

        /**
         * Back presses are ignored while this is false.
         */
        private boolean closeButtonVisible;
        /**
         * Countdown start in wall-clock milliseconds, with 0 meaning not started yet. It is saved
         * across recreation so the delay keeps running.
         */
        private long closeCountdownStart;
        private ImageButton closeButton;
        private final Runnable showCloseButtonTask = new ShowCloseButtonTask();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A fresh launch reads the intent; recreation restores the saved bundle, including the
            // countdown start.
            if (savedInstanceState == null) {
                final Intent intent = getIntent();
                type = intent.getIntExtra("TYPE", 1);
                nativeAd = intent.getParcelableExtra("NATIVE_AD");
                icon = intent.getParcelableExtra("ICON");
            } else {
                type = savedInstanceState.getInt("TYPE", 1);
                nativeAd = savedInstanceState.getParcelable("NATIVE_AD");
                icon = savedInstanceState.getParcelable("ICON");
                closeCountdownStart = savedInstanceState.getLong("SHOW_CLOSE_BUTTON_COUNTDOWN_START_TIMESTAMP");
            }

            // Templates 0 and 1 use the dialog layout, the others the second layout
            if (type == 0 || type == 1) {
                // Called before setContentView so that the inflated layout picks up the dialog
                // theme.
                setTheme(R.style.Theme_Dialog_Native);
                setContentView(R.layout.rennefen_activity_dialog);
            } else {
                setContentView(R.layout.activity_dialog_2);
            }

            // Only templates 0 and 2 change these window attributes; the other templates leave
            // them untouched.
            final WindowManager.LayoutParams params = getWindow().getAttributes();

            // Templates 0 and 2 are pinned to the bottom of the screen
            final boolean horizontal = type == 0 || type == 2;
            if (horizontal) {
                params.horizontalMargin = 0.0f;
                params.gravity = Gravity.BOTTOM;
            }

            // A missing ad or icon ends the screen with an error broadcast before isShowing is
            // set. finish still runs onDestroy, which also sends the closed broadcast.
            if (nativeAd == null || icon == null) {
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

            final View logoView;
            final View hiddenView;
            // Exactly one of the two logo views is shown: the _top one for templates 0 and 2, and
            // the other one otherwise. Only the shown view gets the click handler.
            if (horizontal) {
                logoView = findViewById(R.id.rennefen_logo_top);
                hiddenView = findViewById(R.id.rennefen_logo);
            } else {
                logoView = findViewById(R.id.rennefen_logo);
                hiddenView = findViewById(R.id.rennefen_logo_top);
            }
            logoView.setVisibility(View.VISIBLE);
            hiddenView.setVisibility(View.GONE);
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdsSdk.openUrl(PopUpAdActivity.this, "https://ads-vendor.example");
                }
            });

            final ImageView iconView = findViewById(R.id.iv_icon);
            iconView.setImageBitmap(icon);

            final TextView title = findViewById(R.id.tv_title);
            title.setText(nativeAd.getTitle());

            final RatingBar rating = findViewById(R.id.rating_bar);
            rating.setRating(nativeAd.getRating());

            final TextView vote = findViewById(R.id.tv_ratings);
            // Locale-aware grouping, e.g. 2500 votes appear as 2,500 in an English locale.
            vote.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(nativeAd.getVotes()));

            // Only templates 0 and 1, which use the dialog layout, fill a description; other
            // templates skip it.
            if (type == 0 || type == 1) {
                final TextView description = findViewById(R.id.tv_description);
                description.setText(nativeAd.getDescription());
            }

            final Drawable drawable = getResources().getDrawable(R.drawable.ic_google_play_icon);
            // Scales the store icon to half its intrinsic size, e.g. 48 by 48 becomes 24 by 24.
            // setCompoundDrawables uses these bounds as given.
            drawable.setBounds(0, 0, (int) (0.5 * drawable.getIntrinsicWidth()), (int) (0.5 * drawable.getIntrinsicHeight()));
            final Button googlePlay = findViewById(R.id.b_market);
            googlePlay.setCompoundDrawables(drawable, null, null, null);
            // A click passes the view to the ad, broadcasts the click and closes; onDestroy then
            // adds the closed broadcast.
            googlePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeAd.handleClick(v);
                    sendClickBroadcast();
                    finish();
                }
            });

            // Runs after closeButton is assigned, since a countdown that has already elapsed shows
            // the button immediately.
            scheduleCloseButton();
        }

        @Override
        public void onBackPressed() {
            // Back presses are dropped until the countdown has revealed the close button.
            if (closeButtonVisible) {
                finish();
            }
        }

        /**
         * Reveals the close button once the configured delay in seconds has passed since the first
         * onCreate. With a 3 s delay, a fresh start posts 3000 ms. Recreation 1200 ms in posts
         * 1800 ms, and recreation at 4000 ms shows the button at once.
         */
        private void scheduleCloseButton() {
            final long elapsed = System.currentTimeMillis() - closeCountdownStart;
            final RemoteConfigManager.AdConfig config = RemoteConfigManager.getInstance().getConfig();
            // Seconds converted to milliseconds and narrowed to int.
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
            final Intent intent = new Intent("biz.rennefen.ads_sdkaction.NATIVE_DIALOG_ERROR_OCCURRED");
            intent.putExtra("ERROR_CODE", errorCode);
            sendBroadcast(intent);
        }

        private void sendClosedBroadcast() {
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.NATIVE_DIALOG_CLOSED"));
        }

        private void sendClickBroadcast() {
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.NATIVE_DIALOG_CLICKED"));
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Drops a pending reveal so it cannot fire for a destroyed screen.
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
            // The template is saved too, because onCreate picks the layout from it after
            // recreation.
            outState.putInt("TYPE", type);
            outState.putParcelable("NATIVE_AD", nativeAd);
            outState.putParcelable("ICON", icon);
            // Preserving the start lets scheduleCloseButton resume the countdown rather than
            // restart it.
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
