package biz.rennefen.ads_sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Process-wide holder of category texts that replace an ad's title and description. The list is
 * swapped out whole whenever a list request succeeds.
 */
final class CategoryContentCache {
    private static volatile CategoryContentCache instance;

    private List<CategoryEntry> categories = new ArrayList<>();
    private CategoryEntry currentCategory;

    /**
     * Returns null until init() has run.
     */
    public static CategoryContentCache getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance. That instance again submits a list request, schedules the
     * alarm and registers another receiver.
     */
    public static void init(Context context) {
        instance = new CategoryContentCache(context);
    }

    /**
     * AdsSdk must already be initialized, because the first list request is submitted here. Field
     * initializers, including updateCallback, run before this body, so the callback passed here is
     * not null.
     */
    private CategoryContentCache(Context appContext) {
        AdsSdk.getInstance()
                .submitListRequest(updateCallback);
        scheduleUpdates(appContext);
        registerUpdateReceiver(appContext);
    }

    public String getTitle(int categoryId, String adTitle) {
        CategoryEntry entry = findCategory(categoryId);
        if (entry != null) {
            CategoryEntry.CategoryTexts texts = entry.getTexts();
            List<String> titles = texts.getTitles();
            // Each call advances a stored counter, so repeated calls for one category cycle
            // through its titles: with three titles the indexes go 0, 1, 2, 0.
            int index = rotateIndex("title", categoryId, titles.size());
            String title = titles.get(index);
            return replaceTitlePlaceholder(title, adTitle);
        }
        // With no matching category the ad's own title is returned unchanged, whereas
        // getDescription returns null.
        return adTitle;
    }

    public String getDescription(int categoryId, String adTitle) {
        CategoryEntry entry = findCategory(categoryId);
        if (entry != null) {
            CategoryEntry.CategoryTexts texts = entry.getTexts();
            List<String> descs = texts.getDescriptions();
            int index = rotateIndex("description", categoryId, descs.size());
            String desc = descs.get(index);
            return replaceTitlePlaceholder(desc, adTitle);
        }
        return null;
    }

    private String replaceTitlePlaceholder(String text, String adTitle) {
        return text.replace("%TITLE%", adTitle);
    }

    /**
     * Checks the last matched entry first, then scans in list order. The first entry whose ids
     * contain the id wins and becomes the cached match.
     */
    private CategoryEntry findCategory(int categoryId) {
        if (categories.isEmpty()) {
            return null;
        }
        if (currentCategory != null && currentCategory.getIds().contains(categoryId)) {
            return currentCategory;
        }
        for (CategoryEntry category : categories) {
            if (category.getIds().contains(categoryId)) {
                currentCategory = category;
                return category;
            }
        }
        return null;
    }

    /**
     * The counter is kept per prefix and category id in the SDK prefs, so rotation survives
     * restarts. A missing key reads as -1, so the first call returns 0. A stored value at or past
     * max, for example after the list shrank, wraps to 0.
     */
    private int rotateIndex(String prefix, int categoryId, int max) {
        SharedPreferences prefs = AdsSdk.getInstance().getPrefs();
        String key = prefix + categoryId;
        int textNo = prefs.getInt(key, -1);
        textNo++;
        if (textNo >= max) {
            textNo = 0;
        }
        prefs.edit().putInt(key, textNo).apply();
        return textNo;
    }

    private ResultCallback<List<CategoryEntry>> updateCallback = new ResultCallback<List<CategoryEntry>>() {
        @Override
        public void onResult(List<CategoryEntry> result) {
            // A failed request leaves the previous list in place.
            categories = result;
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    };

    private void scheduleUpdates(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pi = intent(appContext);
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Fires first about six hours from now (1000*60*60*6 = 21,600,000 ms), then roughly daily.
        // It broadcasts the action the receiver below listens for.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 60 * 6, AlarmManager.INTERVAL_DAY, pi);
    }

    private void registerUpdateReceiver(Context context) {
        // Registered on the application context so it outlives any activity passed in.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AdsSdk.getInstance().submitListRequest(updateCallback);
            }
        }, new IntentFilter("biz.rennefen.ads_sdkaction.FORCE_UPDATE_CATEGORY_CONTENT"));
    }

    private PendingIntent intent(Context context) {
        // Request code 0 and the fixed action yield the same PendingIntent on every call, so a
        // later setInexactRepeating replaces the earlier alarm rather than adding one.
        return PendingIntent.getBroadcast(context,
                0,
                new Intent("biz.rennefen.ads_sdkaction.FORCE_UPDATE_CATEGORY_CONTENT"),
                0);
    }


    static final class CategoryEntry {
        private final Set<Integer> ids;
        private final CategoryTexts texts;
        private final String name;

        public CategoryEntry(String name, Set<Integer> ids, CategoryTexts texts) {
            this.name = name;
            this.ids = ids;
            this.texts = texts;
        }

        public Set<Integer> getIds() {
            return ids;
        }

        public CategoryTexts getTexts() {
            return texts;
        }

        public static final class CategoryTexts {
            private final List<String> titles;
            private final List<String> descriptions;

            public CategoryTexts(List<String> titles, List<String> descriptions) {
                this.titles = titles;
                this.descriptions = descriptions;
            }

            public List<String> getTitles() {
                return titles;
            }

            public List<String> getDescriptions() {
                return descriptions;
            }
        }
    }
}
