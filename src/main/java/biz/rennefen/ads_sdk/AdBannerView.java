/*
 * Shows one native ad as a banner view and keeps it fresh. loadAd stores the request and asks a
 * NativeAdLoader for an ad. The result then passes through a chain of asynchronous steps: fetch
 * the icon, blur the icon into a background, then inflate the banner layout and show it. When
 * rotationInterval is non-zero, a static shared scheduler requests a new ad after that many
 * seconds. A main-thread Handler slides between the content row and the description every 5
 * seconds. Hiding or detaching the view cancels pending loads, flips and updates, becoming visible
 * resumes through showAd, and SavedState carries the loaded ad and bitmaps across instance-state
 * saves.
 */
package biz.rennefen.ads_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class AdBannerView extends ViewGroup {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static String TAG = AdBannerView.class.getSimpleName();

    // one thread schedules the updates of every banner
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Wall-clock milliseconds when the last rotation was scheduled; reset to 0 on a load error and
     * carried through SavedState.
     */
    private long lastUpdateTime = 0;
    /**
     * Rotation period in seconds; 0 turns rotation off, and the value is also sent to the loader
     * as the "interval" parameter.
     */
    private int rotationInterval;

    private AdRequest adRequest;
    /**
     * Volatile because the scheduled task clears it on the executor thread while cancelUpdate
     * reads it on another thread.
     */
    private volatile ScheduledFuture<?> updateFuture;
    /**
     * Holds whichever image task is in flight, first the icon fetch and then the blur, so
     * cancelAdLoading always cancels the current step.
     */
    private Future<?> loadFuture;
    private NativeAd nativeAd;
    private Bitmap icon;
    private Bitmap background;
    private AdListener adListener;
    /**
     * 0 selects the rennefen_logo view; any other value selects rennefen_logo_top.
     */
    private int logoPosition = 0;

    private LinearLayout contentLayout;
    private TextView descriptionView;

    private Handler handler;
    private Runnable flipRunnable;

    /**
     * True while the incoming half of a flip animation runs; a newly blurred ad is not shown
     * during that time.
     */
    private boolean animating;
    /**
     * Set when an ad finished loading mid-animation; the incoming animation's end handler then
     * calls showAd.
     */
    private boolean pendingShow;
    /**
     * When true, loadAd only stores the request while the view is hidden, and showAd starts the
     * request once it becomes visible.
     */
    private boolean loadOnlyIfShown = true;

    private NativeAdLoader adLoader;

    public AdBannerView(Context context) {
        super(context);
        init();
    }

    /**
     * The loader must exist before any public setter or loadAd call, since those dereference
     * adLoader directly.
     */
    private void init() {
        initAdLoader();
        handler = new Handler(Looper.getMainLooper());
    }

    private void initAdLoader() {
        adLoader = new NativeAdLoader(getContext());
        // Routes loader results into this view: a loaded ad enters the icon/blur chain, and an
        // error goes to onLoadError.
        adLoader.setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdBannerView.this.onAdLoaded(adLoader.getLoadedAd());
            }

            @Override
            public void onAdError(int errorCode) {
                onLoadError(errorCode);
            }
        });
    }

    //Ad Lifecycle
    private void requestAd() {
        // Rebuilt on each request, so a changed rotationInterval takes effect on the next load;
        // for example, an interval of 30 sends interval=30.
        HashMap<String, String> additionalInfo = new HashMap<>(2);
        additionalInfo.put("type", "banner");
        additionalInfo.put("interval", String.valueOf(rotationInterval));
        adLoader.setAdditionalParams(additionalInfo);
        adLoader.loadAd(adRequest);
    }

    /**
     * Replaces any pending update, so each banner has at most one scheduled reload; with
     * rotationInterval 0 nothing is scheduled and the current ad stays. The task clears
     * updateFuture before requesting, so a later cancelUpdate finds nothing to cancel for a run
     * already in progress.
     */
    private void scheduleUpdate() {
        Logger.logDebug(TAG, "scheduleUpdate()");
        if (rotationInterval != 0) {
            cancelUpdate();
            updateFuture = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    updateFuture = null;
                    requestAd();
                }
            }, rotationInterval, TimeUnit.SECONDS);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * With an ad and a request present, this rebuilds the view, arms rotation and flipping, and
     * reports onAdShown. With a request but no ad, it starts a load unless one is already running.
     * With no request it does nothing.
     */
    private void showAd() {
        Logger.logDebug(TAG, "showAd()");
        if (nativeAd != null && adRequest != null) {
            prepareAdView();
            scheduleUpdate();
            scheduleFlip();
            if (adListener != null) {
                adListener.onAdShown();
            }
        } else if (adRequest != null && !adLoader.isLoading()) {
            requestAd();
        }
    }

    /**
     * First step of the load chain: keeps the ad and fetches its icon; any failure goes through
     * onLoadError, which drops the request.
     */
    private void onAdLoaded(NativeAd nativeAd) {
        Logger.logDebug(TAG, "onAdsLoaded");
        this.nativeAd = nativeAd;
        loadFuture = AdsSdk.getInstance().submitIconRequest(null, nativeAd.getIconUrl(), new ResultCallback<ImageLoadTask.ImageResult>() {
            @Override
            public void onError(int errorCode, String description) {
                Logger.logError(TAG, description);
                onLoadError(errorCode);
            }

            @Override
            public void onResult(ImageLoadTask.ImageResult result) {
                onIconLoaded(result.bitmap);
            }
        });
    }

    /**
     * Second step: blurs the icon to produce the background bitmap.
     */
    private void onIconLoaded(Bitmap bitmap) {
        Logger.logDebug(TAG, "onBitmapLoaded");
        icon = bitmap;

        ResultCallback<ImageLoadTask.ImageResult> callback = new ResultCallback<ImageLoadTask.ImageResult>() {
            @Override
            public void onError(int errorCode, String description) {
                onLoadError(errorCode);
            }

            @Override
            public void onResult(ImageLoadTask.ImageResult result) {
                onBackgroundBlurred(result.bitmap);
            }
        };

        loadFuture = AdsSdk.getInstance().submitBlurRequest(null, icon, callback);
    }

    /**
     * Last step: shows the ad now, or defers it until a running flip animation ends. onAdLoaded
     * fires in both cases, so an ad shown at once reports onAdShown before onAdLoaded.
     */
    private void onBackgroundBlurred(Bitmap bitmap) {
        Logger.logDebug(TAG, "onBitmapBlurred");
        background = bitmap;
        if (!animating) {
            showAd();
        } else {
            pendingShow = true;
        }
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    // Resumes the loading chain at the first missing piece, otherwise (re)builds the ad view
    private void prepareAdView() {
        // Each restart branch ends in onBackgroundBlurred, which calls showAd again and then
        // reaches the inflate branch. For example, after a restore with an icon but no background,
        // only the blur step reruns.
        if (icon == null) {
            onAdLoaded(nativeAd);
        } else if (background == null) {
            onIconLoaded(icon);
        } else {
            // Replacing the child cancels the pending flip first, because that runnable refers to
            // the old view's contentLayout and descriptionView.
            if (getChildCount() == 0) {
                addView(inflateAdView());
            } else if (getChildCount() == 1) {
                cancelFlip();
                removeViewAt(0);
                addView(inflateAdView());
            }
        }
    }

    private View inflateAdView() {
        // Inflated with attachToRoot false so that prepareAdView adds it itself, while layout
        // params still come from this parent.
        View result = LayoutInflater.from(getContext()).inflate(R.layout.static_ad, this, false);

        ImageView backgroundView = result.findViewById(R.id.iv_background);
        ImageView iconView = result.findViewById(R.id.iv_icon);
        TextView titleView = result.findViewById(R.id.tv_title);
        TextView votesView = result.findViewById(R.id.tv_ratings);
        RatingBar ratingBar = result.findViewById(R.id.rating_bar);
        LinearLayout marketLayout = result.findViewById(R.id.ll_market);
        contentLayout = result.findViewById(R.id.ll_content);
        descriptionView = result.findViewById(R.id.tv_description);

        View logoView;
        // Exactly one of the two logo views is shown, and the other is set to GONE.
        if (logoPosition == 0){
            logoView = result.findViewById(R.id.rennefen_logo);
        } else {
            logoView = result.findViewById(R.id.rennefen_logo_top);
        }
        View hiddenLogoView;
        if (logoPosition == 0){
            hiddenLogoView = result.findViewById(R.id.rennefen_logo_top);
        } else{
            hiddenLogoView = result.findViewById(R.id.rennefen_logo);
        }
        logoView.setVisibility(VISIBLE);
        hiddenLogoView.setVisibility(GONE);
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsSdk.openUrl(getContext(), "https://adnetwork.example");
            }
        });

        backgroundView.setImageBitmap(background);
        iconView.setImageBitmap(icon);

        // Runs on every inflate, so each rebuild sends an impression: after a rotation, and on
        // each re-show through showAd.
        nativeAd.sendImpression();

        titleView.setText(nativeAd.getTitle());
        ratingBar.setRating(nativeAd.getRating());

        // Vote counts use the device locale's grouping; for example, 12345 appears as "12,345"
        // under US English.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        votesView.setText(numberFormat.format(nativeAd.getVotes()));

        // The icon and the market row share this listener, so both route the click to the ad and
        // report onAdClicked.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeAd.handleClick(v);
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        };

        iconView.setOnClickListener(clickListener);
        marketLayout.setOnClickListener(clickListener);

        // descriptionView is the alternate face that the flip swaps with contentLayout.
        descriptionView.setText(nativeAd.getDescription());
        return result;
    }

    private void crossFade(final View out, final View in) {
        // Both animations run 800 ms using the height at call time. For a 150 px banner, the
        // outgoing view moves from 0 to -150 px while the incoming view rises from +150 px to 0.
        TranslateAnimation outAnim = new TranslateAnimation(0, 0, 0, getHeight() * -1);
        outAnim.setInterpolator(new LinearInterpolator());
        outAnim.setDuration(800);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Marking the old face GONE is what lets the next flip tell which face is
                // currently shown.
                out.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        TranslateAnimation inAnim = new TranslateAnimation(0, 0, getHeight(), 0);
        inAnim.setInterpolator(new LinearInterpolator());
        inAnim.setDuration(800);

        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                in.setVisibility(View.VISIBLE);
                // Set when the incoming view starts moving, so a background that finishes blurring
                // now is deferred through pendingShow.
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // The deferred show runs once, after the slide completes; the flag is cleared
                // afterwards.
                if (pendingShow) {
                    showAd();
                    pendingShow = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        out.startAnimation(outAnim);
        in.startAnimation(inAnim);
    }

    // flips the ad view's content and description, once there is an ad view
    private void scheduleFlip() {
        // The guard keeps one flip pending at a time; contentLayout stays null until a view is
        // inflated, so no flip is scheduled before then.
        if (flipRunnable == null && contentLayout != null) {
            flipRunnable = new Runnable() {
                @Override
                public void run() {
                    View out;
                    View in;
                    // Alternates on each run: whichever face is visible slides out and the other
                    // slides in.
                    if (contentLayout.getVisibility() == View.VISIBLE) {
                        out = contentLayout;
                        in = descriptionView;
                    } else {
                        out = descriptionView;
                        in = contentLayout;
                    }
                    crossFade(out, in);
                    // Clearing the field before rescheduling lets the guard pass, so flips repeat
                    // every 5 seconds until cancelFlip.
                    flipRunnable = null;
                    scheduleFlip();
                }
            };
            // Posted to the main looper, so the flip and its animations run on the UI thread.
            handler.postDelayed(flipRunnable, 5000);
        }
    }

    private void cancelFlip() {
        handler.removeCallbacks(flipRunnable);
        flipRunnable = null;
    }

    /**
     * Stops the loader and whichever image step is pending, so no later callback rebuilds the
     * view.
     */
    private void cancelAdLoading() {
        if (adLoader != null) {
            adLoader.cancel();
        }
        AdsSdk.cancelFuture(loadFuture);
        loadFuture = null;
    }

    private void cancelUpdate() {
        AdsSdk.cancelFuture(updateFuture);
        updateFuture = null;
    }


    public void setRotationInterval(int rotationInterval) {
        Logger.logDebug(TAG, "setRotationInterval()");
        this.rotationInterval = rotationInterval;
    }

    public void setAdListener(AdListener adListener) {
        Logger.logDebug(TAG, "setAdListener()");
        this.adListener = adListener;
    }


    /**
     * Each of the three setup failures reports error code 4 to the listener. A second call while a
     * request is held only logs and sends no callback. After an error clears adRequest, a new call
     * is accepted. A hidden view with loadOnlyIfShown set keeps the request until showAd runs on
     * visibility.
     */
    public final void loadAd(AdRequest adRequest) {
        Logger.logDebug(TAG, "loadAd()");
        if (AdsSdk.getInstance() == null) {
            onLoadError(4);
            Logger.logError(TAG, "Can't make Ad Request. Did you forget to initialize RennefenSDK?");
        } else if (!adLoader.isConfigured()) {
            onLoadError(4);
            Logger.logError(TAG, "Can't load native ad - native ad loader hasn't been setted up yet. Did you forget to set up site id and hash?");
        } else if (adRequest == null) {
            onLoadError(4);
            Logger.logError(TAG, "AdRequest can't be null!");
        } else if (this.adRequest != null) {
            Logger.logError(TAG, "You can't load the ad twice!");
        } else {
            this.adRequest = adRequest;
            if (isShown() || !loadOnlyIfShown) {
                requestAd();
            }
        }
    }

    /**
     * Dropping the request stops showAd from reloading and lets loadAd accept a new request.
     */
    private void onLoadError(int errorCode) {
        adRequest = null;
        lastUpdateTime = 0;
        if (adListener != null) {
            adListener.onAdError(errorCode);
        }
    }

    public final void setSiteId(String siteId) {
        adLoader.setSiteId(siteId);
    }

    // false: loadAd requests at once, even while the view is not shown
    public void setLoadOnlyIfShown(boolean loadOnlyIfShown) {
        this.loadOnlyIfShown = loadOnlyIfShown;
    }

    /**
     * True from an accepted loadAd call until a load error clears the request.
     */
    public boolean hasAdRequest() {
        return adRequest != null;
    }

    public void setLogoPosition(int logoPosition) {
        this.logoPosition = logoPosition;
    }

    public final void setHash(String siteHash) {
        adLoader.setHash(siteHash);
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.logDebug(TAG, "onDetachedFromWindow()");
        super.onDetachedFromWindow();
        // Cancels all three kinds of pending work before notifying the listener, so none of it
        // runs on a detached view.
        cancelAdLoading();
        cancelFlip();
        cancelUpdate();
        if (adListener != null) {
            adListener.onAdDetached();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is laid out, and it fills the whole banner.
        View adView = getChildAt(0);
        if (adView != null) {
            adView.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec;
        int heightSpec;
        // Until the ad, icon and background are all present, children are measured at zero. After
        // that, they are measured exactly at the full display width and the banner height
        // dimension, regardless of the parent's specs.
        if (nativeAd != null && icon != null && background != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int height = getResources().getDimensionPixelSize(R.dimen.rennefen_android_sdk_static_banner_height);
            widthSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
        }
        setMeasuredDimension(widthSpec, heightSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Logger.logDebug(TAG, "onRestoreInstanceState()");
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        adLoader.setSiteId(savedState.siteId);
        adLoader.setHash(savedState.siteHash);
        adRequest = savedState.adRequest;
        nativeAd = savedState.nativeAd;
        icon = savedState.icon;
        background = savedState.background;
        lastUpdateTime = savedState.lastUpdateTime;
        logoPosition = savedState.logoPosition;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Logger.logDebug(TAG, "onSaveInstanceState()");
        // The fields written here mirror those read back in onRestoreInstanceState.
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.siteId = adLoader.getSiteId();
        savedState.siteHash = adLoader.getHash();
        savedState.adRequest = adRequest;
        savedState.nativeAd = nativeAd;
        savedState.icon = icon;
        savedState.background = background;
        savedState.lastUpdateTime = lastUpdateTime;
        savedState.logoPosition = logoPosition;
        return savedState;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Logger.logDebug(TAG, "onVisibilityChanged " + visibility);
        // Hiding cancels loads, flips and rotation. Becoming visible calls showAd, which either
        // rebuilds the existing ad's view or starts a pending request.
        switch (visibility) {
            case GONE:
            case INVISIBLE:
                cancelAdLoading();
                cancelFlip();
                cancelUpdate();
                break;
            case VISIBLE:
                showAd();
                break;
        }
    }

    /**
     * Parcelable snapshot of the loader credentials, request, ad, bitmaps, last update time and
     * logo position.
     */
    private static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public String siteId;
        public String siteHash;
        public AdRequest adRequest;
        public NativeAd nativeAd;
        public Bitmap icon;
        public Bitmap background;
        public long lastUpdateTime;
        public int logoPosition;

        /**
         * Fields are read in the exact order writeToParcel writes them; any change must be made in
         * both places.
         */
        public SavedState(Parcel parcel) {
            super(parcel);
            siteId = parcel.readString();
            siteHash = parcel.readString();
            adRequest = parcel.readParcelable(AdRequest.class.getClassLoader());
            nativeAd = parcel.readParcelable(NativeAd.class.getClassLoader());
            icon = parcel.readParcelable(Bitmap.class.getClassLoader());
            background = parcel.readParcelable(Bitmap.class.getClassLoader());
            lastUpdateTime = parcel.readLong();
            logoPosition = parcel.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(siteId);
            dest.writeString(siteHash);
            dest.writeParcelable(adRequest, flags);
            dest.writeParcelable(nativeAd, flags);
            dest.writeParcelable(icon, flags);
            dest.writeParcelable(background, flags);
            dest.writeLong(lastUpdateTime);
            dest.writeInt(logoPosition);
        }
    }
}
