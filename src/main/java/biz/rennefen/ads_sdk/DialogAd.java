/*
 * Shows a loaded native ad as an alert dialog hosted in a dedicated activity. When the base class
 * hands over an ad, bindAd reports it as loaded and shows it at once if auto-show is on.
 * onBeforeShow then starts DialogAdActivity with the ad and template number as intent extras. The
 * activity builds the dialog, records an impression when it appears, and broadcasts shown,
 * clicked, closed or error actions. The clicked, closed and error names returned by the getters
 * match what the activity sends. The static dialogShowing flag links the activity's lifecycle to
 * isShowing: onCreate sets it and onDestroy clears it.
 */
package biz.rennefen.ads_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class DialogAd extends NativeAdBase {
    private static String TAG = DialogAd.class.getSimpleName();

    /**
     * Template number sent with requests and to the activity; the default 0 makes the activity
     * pick the next template in rotation.
     */
    private int dialogType;

    @Override
    protected void bindAd(NativeAd ad) {
        // Loading is reported first; without auto-show the ad waits for an explicit show call.
        notifyLoaded();
        if (isAutoShow()) {
            show();
        }
    }

    @Override
    protected boolean isShowing() {
        // This reads a process-wide static, so it reports any open dialog activity, not only this
        // ad's.
        return DialogAdActivity.dialogShowing;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>(2);
        params.put("type", "dialogads");
        params.put("template", String.valueOf(dialogType));
        return params;
    }

    @Override
    protected boolean isDataReady() {
        // No content is preloaded: the dialog uses only fields of the ad passed in the intent.
        return true;
    }

    @Override
    protected void onBeforeShow() {
        Intent intent = new Intent(context, DialogAdActivity.class);
        intent.putExtra("NATIVE_AD", ad);
        intent.putExtra("DIALOG_TYPE", dialogType);
        // NEW_TASK is required when starting an activity from a non-activity context; NO_HISTORY
        // keeps the dialog activity off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected String getAdClickedAction() {
        return "biz.rennefen.ads_sdkaction.DIALOG_CLICKED";
    }

    @Override
    protected void onAdConsumed() {
        // do nothing
    }

    @Override
    protected String getAdClosedAction() {
        return "biz.rennefen.ads_sdkaction.DIALOG_CLOSED";
    }

    @Override
    protected String getAdErrorAction() {
        return "biz.rennefen.ads_sdkaction.DIALOG_ERROR_OCCURRED";
    }

    public static final class DialogAdActivity extends Activity {
        /**
         * This stays true from onCreate until onDestroy, including the brief run where a missing
         * ad makes the activity finish at once.
         */
        public static boolean dialogShowing = false;

        private NativeAd nativeAd;
        private int dialogType;

        // Cycles through dialog templates 1..3, remembering the last one used
        private int nextDialogType() {
            final int minDialogType = 1;
            final int maxDialogType = 3;
            SharedPreferences prefs = AdsSdk.getInstance().getPrefs();
            int lastDialogType = prefs.getInt("DIALOG_TYPE_USED_LAST", 0);
            // A stored 3 becomes 4 and resets to 1; on first use the default 0 becomes 1.
            int nextDialogType = lastDialogType + 1;
            if (nextDialogType > maxDialogType) {
                nextDialogType = minDialogType; // reset
            }
            // apply() writes to disk in the background, but later reads in this process already
            // see the new value.
            prefs.edit().putInt("DIALOG_TYPE_USED_LAST", nextDialogType).apply();
            return nextDialogType;
        }

        private void sendErrorBroadcast(int errorCode) {
            Intent intent = new Intent("biz.rennefen.ads_sdkaction.DIALOG_ERROR_OCCURRED");
            intent.putExtra("ERROR_CODE", errorCode);
            sendBroadcast(intent);
        }

        private void sendShownBroadcast() {
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.DIALOG_SHOWN"));
        }

        private void sendClickedBroadcast() {
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.DIALOG_CLICKED"));
        }

        private void sendClosedBroadcast() {
            sendBroadcast(new Intent("biz.rennefen.ads_sdkaction.DIALOG_CLOSED"));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dialogShowing = true;
            nativeAd = getIntent().getParcelableExtra("NATIVE_AD");
            dialogType = getIntent().getIntExtra("DIALOG_TYPE", 0);
            // 0 means the intent carried no template, so the persisted rotation chooses one.
            if (dialogType == 0) {
                dialogType = nextDialogType();
            }
            // Without an ad, error code 3 is broadcast and the activity closes without a dialog.
            if (nativeAd == null) {
                sendErrorBroadcast(3);
                finish();
            } else {
                // The framework calls onCreateDialog to build the dialog; that method ignores the
                // id.
                showDialog(0);
            }
        }

        @Override
        protected Dialog onCreateDialog(int id) {
            CategoryContentCache cache = CategoryContentCache.getInstance();
            NativeAd.NativeAdCategory[] categories = nativeAd.getCategories();
            // The id of the last category keys the cached title and description, together with the
            // ad title; at least one category is required.
            int categoryId = categories[categories.length - 1].getId();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(cache.getTitle(categoryId, nativeAd.getTitle()))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(cache.getDescription(categoryId, nativeAd.getTitle()));
            // Only templates 1 and 2 get a cancel button; template 3 offers just the positive
            // button.
            if (dialogType == 1 || dialogType == 2) {
                // A null listener lets the button simply dismiss, which still reaches the dismiss
                // listener below.
                builder.setNegativeButton(android.R.string.cancel, null);
            }
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // AlertDialog buttons also dismiss the dialog, so a click sends the clicked
                    // broadcast and then the closed one.
                    nativeAd.openClickUrl(DialogAdActivity.this);
                    sendClickedBroadcast();
                }
            };
            // Template 1 labels the action OK; every other template uses the install string.
            if (dialogType == 1) {
                builder.setPositiveButton(android.R.string.ok, clickListener);
            } else {
                builder.setPositiveButton(getString(R.string.install), clickListener);
            }

            AlertDialog dialog = builder.create();
            // Outside taps cannot close the dialog, so it ends only through a button or back
            // press.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every dismissal, from either button or a back press, reports closed and ends
                    // the host activity.
                    sendClosedBroadcast();
                    finish();
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The impression is counted when the dialog appears on screen, not when it is
                    // created.
                    nativeAd.sendImpression();
                    sendShownBroadcast();
                }
            });
            return dialog;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            dialogShowing = false;
        }
    }

    public DialogAd(Context context) {
        super(context);
    }
}
