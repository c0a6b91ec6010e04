/*
 * Keeps the current ad configuration, starting from builder defaults and replacing it with
 * whatever AdsSdk fetches. init() builds the instance, which at once submits a config request,
 * schedules a repeating alarm that broadcasts an update action, and registers a receiver that
 * submits a fresh request for each such broadcast. All requests share one callback, which swaps in
 * non-null results and ignores errors. getConfig() therefore returns either the defaults or the
 * last successful fetch, and getInstance() returns null until init() has run.
 */
package biz.rennefen.ads_sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class RemoteConfigManager {
    /**
     * Written by init() and read by getInstance(); volatile, so a thread calling getInstance()
     * sees an instance that another thread stored.
     */
    private static volatile RemoteConfigManager instance;
    private AdConfig config = new AdConfig.AdConfigBuilder().build();
    private ResultCallback<AdConfig> configCallback = new ResultCallback<AdConfig>() {
        @Override
        public void onResult(AdConfig result) {
            // A null result or an error leaves the previous config, or the defaults, in place.
            if (result != null) {
                config = result;
            }
        }

        @Override
        public void onError(int errorCode, String message) {

        }
    };

    /**
     * The first fetch starts before the alarm and receiver exist, and until it completes
     * getConfig() returns the builder defaults.
     */
    private RemoteConfigManager(Context context) {
        AdsSdk.getInstance().submitConfigRequest(configCallback);
        scheduleUpdates(context);
        registerUpdateReceiver(context);
    }

    public static RemoteConfigManager getInstance() {
        return instance;
    }

    /**
     * Each call constructs a new instance and runs the constructor's request, alarm scheduling and
     * receiver registration again.
     */
    public static void init(Context context) {
        instance = new RemoteConfigManager(context);
    }

    private void scheduleUpdates(Context context) {
        context = context.getApplicationContext();

        // This action string is the same one the receiver below filters on, which is how the alarm
        // triggers a config refresh.
        Intent sIntent = new Intent("biz.rennefen.ads_sdkaction.FORCE_UPDATE_CATEGORY_CONTENT");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, sIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The first alarm is due about INTERVAL_HALF_DAY / 2 = 43,200,000 / 2 = 21,600,000 ms (six
        // hours) from now, then roughly every INTERVAL_DAY. Inexact repeating lets the system
        // shift delivery, and RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY / 2, AlarmManager.INTERVAL_DAY,
                pIntent);
    }

    private void registerUpdateReceiver(Context context) {
        context = context.getApplicationContext();

        // No reference to this receiver is kept, so the registration lasts as long as the
        // application context.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AdsSdk.getInstance().submitConfigRequest(configCallback);
            }
        };

        context.registerReceiver(receiver, new IntentFilter("biz.rennefen.ads_sdkaction.FORCE_UPDATE_CATEGORY_CONTENT"));
    }

    public AdConfig getConfig() {
        return this.config;
    }

    /**
     * A value object. The private constructor copies every builder field, so later builder changes
     * do not affect an AdConfig already built, and the class has no setters.
     */
    static final class AdConfig {
        private String locale;
        private int refreshInterval;
        private int adSizePercent;
        private int closeButtonDelay;
        private int connectTimeout;
        private int readTimeout;
        private int cacheDuration;
        private int maxRequests;
        private int maxAdsPerPage;
        private int imageQuality;
        private int maxRedirects;
        private int threadCount;
        private int retryDelay;
        private int pollInterval;
        private int offset;
        private int sessionTimeout;
        private int cacheTtl;

        private AdConfig(AdConfigBuilder builder) {
            this.locale = builder.locale;
            this.refreshInterval = builder.refreshInterval;
            this.adSizePercent = builder.adSizePercent;
            this.closeButtonDelay = builder.closeButtonDelay;
            this.connectTimeout = builder.connectTimeout;
            this.readTimeout = builder.readTimeout;
            this.cacheDuration = builder.cacheDuration;
            this.maxRequests = builder.maxRequests;
            this.maxAdsPerPage = builder.maxAdsPerPage;
            this.imageQuality = builder.imageQuality;
            this.maxRedirects = builder.maxRedirects;
            this.threadCount = builder.threadCount;
            this.retryDelay = builder.retryDelay;
            this.pollInterval = builder.pollInterval;
            this.offset = builder.offset;
            this.sessionTimeout = builder.sessionTimeout;
            this.cacheTtl = builder.cacheTtl;
        }

        public String getLocale() {
            return locale;
        }

        public int getRefreshInterval() {
            return refreshInterval;
        }

        public int getAdSizePercent() {
            return adSizePercent;
        }

        public int getCloseButtonDelay() {
            return closeButtonDelay;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public int getCacheDuration() {
            return cacheDuration;
        }

        /**
         * Starts from defaults, so any field left unset keeps its value here. Setters store values
         * as given, with no range checks. refreshInterval defaults to 20*60*1000 = 1,200,000 and
         * cacheDuration to 1*60 = 60.
         */
        static final class AdConfigBuilder {
            private String locale = "en";
            private int refreshInterval = 20 * 60 * 1000;
            private int adSizePercent = 90;
            private int closeButtonDelay = 3;
            private int connectTimeout = 20;
            private int readTimeout = 20;
            private int cacheDuration = 1 * 60;
            private int maxRequests = 3;
            private int maxAdsPerPage = 2;
            private int imageQuality = 4;
            private int maxRedirects = 5;
            private int threadCount = 5;
            private int retryDelay = 30;
            /**
             * pollInterval, offset and sessionTimeout have no setter, so every built config
             * carries 10, 0 and 60 for them.
             */
            private int pollInterval = 10;
            private int offset = 0;
            private int sessionTimeout = 60;
            private int cacheTtl = 15;

            public AdConfigBuilder() {
            }

            public AdConfigBuilder setLocale(String locale) {
                this.locale = locale;
                return this;
            }

            public AdConfig build() {
                return new AdConfig(this);
            }

            /**
             * Returns void rather than the builder, so it cannot sit inside a setter chain and
             * must be called as its own statement.
             */
            public void setCacheTtl(int ttl) {
                this.cacheTtl = ttl;
            }

            /**
             * Returns the builder so calls can be chained before build().
             */
            public AdConfigBuilder setRefreshInterval(int refreshInterval) {
                this.refreshInterval = refreshInterval;
                return this;
            }

            public AdConfigBuilder setAdSizePercent(int percent) {
                this.adSizePercent = percent;
                return this;
            }

            public AdConfigBuilder setCloseButtonDelay(int delay) {
                this.closeButtonDelay = delay;
                return this;
            }

            public AdConfigBuilder setConnectTimeout(int connectTimeout) {
                this.connectTimeout = connectTimeout;
                return this;
            }

            public AdConfigBuilder setReadTimeout(int readTimeout) {
                this.readTimeout = readTimeout;
                return this;
            }

            public AdConfigBuilder setCacheDuration(int cacheDuration) {
                this.cacheDuration = cacheDuration;
                return this;
            }

            public AdConfigBuilder setMaxRequests(int max) {
                this.maxRequests = max;
                return this;
            }

            public AdConfigBuilder setMaxAdsPerPage(int max) {
                this.maxAdsPerPage = max;
                return this;
            }

            public AdConfigBuilder setImageQuality(int quality) {
                this.imageQuality = quality;
                return this;
            }

            public AdConfigBuilder setMaxRedirects(int maxRedirects) {
                this.maxRedirects = maxRedirects;
                return this;
            }

            public AdConfigBuilder setThreadCount(int threadCount) {
                this.threadCount = threadCount;
                return this;
            }

            public AdConfigBuilder setRetryDelay(int delay) {
                this.retryDelay = delay;
                return this;
            }
        }


    }
}
