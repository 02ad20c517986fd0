/*
 * Shows a yes/no recommendation dialog 100 ms after creation and records the user's answer in the
 * default SharedPreferences before finishing. A Yes answer shows a toast, sets "ad_open_lasttime"
 * to nine hours from now and sets "ad_recommend_lasttime" to now. A No answer sets only
 * "ad_recommend_lasttime". Both answers send an analytics event unless "disconnect_analystics" is
 * true. onStart and onStop report the activity to EasyTracker under the same preference check.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;

public class RecommendPopupActivity extends Activity {

    /**
     * Returned as-is by loadVibratePattern when the resource lookup fails, so callers get a
     * pattern in every case.
     */
    private static final long[] fallbackVibratePattern = { 0, 1, 40, 41};
    private Vibrator vibrator;
    private long[] vibratePattern;
    private Activity activity;

    /**
     * Set from the "type" extra in onCreate. It keeps 0 when the intent carries no extras or no
     * such key.
     */
    int popupType = 0;

    /** Load a vibrate pattern from resources, falling back to the default pattern. */
    private long[] loadVibratePattern(int id) {
        // getIntArray throws NotFoundException for a missing id. The catch leaves pattern null,
        // and the check below then returns the fallback.
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }

        if (pattern == null) {
            return fallbackVibratePattern;
        }

        // Convert int[] to long[]
        long[] tmp = new long[pattern.length];
        // Each int is widened to long because Vibrator takes its pattern as a long[].
        for (int i=0; i<pattern.length; i++) {
            tmp[i] = pattern[i];
        }
        return tmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logWithCaller(Log.ERROR, "DataTransportModeChangeActivity!");

        // Holds the Activity so the anonymous Runnable and listeners can pass it to
        // AlertDialog.Builder and EasyTracker. Inside those classes "this" would refer to the
        // inner object instead.
        activity = this;

        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

        // getExtras() is null when the intent has no extras, so the lookup is guarded and
        // popupType stays 0.
        if (getIntent().getExtras()!=null)
            popupType = getIntent().getExtras().getInt("type", 0);

        // 画面構築
        final Handler handler = new Handler();

        // The Handler is created on the main thread in onCreate, so the dialog is built and shown
        // on that thread 100 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // extra_time is used only as the format argument of the toast text and is
                        // not stored.
                        long extra_time = 12;

                        Toast.makeText(getApplicationContext(), getString(R.string.ad_hide_time_notification, extra_time), Toast.LENGTH_SHORT).show();
                        // データ書き込み
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Example: a tap at time T stores T + 32,400,000 ms (1000 × 60 × 60 × 9),
                        // nine hours later. The 60L literal makes the product long arithmetic.
                        editor.putLong("ad_open_lasttime", System.currentTimeMillis() + 1000 * 60L * 60L * 9);
                        // Both buttons write this timestamp, so it marks when the popup was last
                        // answered, whatever the answer was.
                        editor.putLong("ad_recommend_lasttime", System.currentTimeMillis());
                        // commit writes synchronously, so the values are stored before finish()
                        // runs below.
                        editor.commit();

                        dialog.dismiss();
                        // analystics
                        if (!prefs.getBoolean("disconnect_analystics", false)){
                            Tracker t = EasyTracker.getInstance(activity);
                            t.send(MapBuilder.createEvent(
                                            "AD",      // category (required)
                                            "RecommendPopupActivity",  // action (required)
                                            "YES",     // label
                                            null)            // value
                                            .set("&sc", "RecommendPopup_YES")
                                            .build()
                            );
                        }
                        // Ends the activity once the answer is recorded, so no empty activity
                        // stays behind the dismissed dialog.
                        finish();

                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // データ書き込み
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // A No answer leaves "ad_open_lasttime" untouched and refreshes only the
                        // recommend timestamp.
                        editor.putLong("ad_recommend_lasttime", System.currentTimeMillis());
                        editor.commit();

                        dialog.dismiss();

                        // analystics
                        if (!prefs.getBoolean("disconnect_analystics", false)){
                            Tracker t = EasyTracker.getInstance(activity);
                            t.send(MapBuilder.createEvent(
                                            "AD",      // category (required)
                                            "RecommendPopupActivity",  // action (required)
                                            "NO",     // label
                                            null)            // value
                                            .set("&sc", "RecommendPopup_NO")
                                            .build()
                            );
                        }
                        finish();

                    }
                });

                // Back presses and outside touches do not cancel a non-cancellable dialog, so in
                // normal use the two buttons are the way out. The cancel listener below still
                // finishes the activity if the dialog is cancelled in code.
                builder.setCancelable(false);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });

                // Title and icon are set on the created dialog rather than through the builder.
                AlertDialog dlg = builder.create();
                dlg.setTitle(R.string.app_name_main);
                dlg.setIcon(R.drawable.ic_launcher_mini);

                LayoutInflater inflater = getLayoutInflater();
                // The layout is inflated with a null parent and attached to the dialog only
                // through setView.
                View dialog_view = inflater.inflate(R.layout.recommend_dialog, null);

                dlg.setView(dialog_view);

                dlg.show();
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Session reporting is tied to onStart and onStop and is skipped when analytics is
        // disconnected.
        if (!prefs.getBoolean("disconnect_analystics", false)){
            // analystics
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!prefs.getBoolean("disconnect_analystics", false)){
            // analystics
            EasyTracker.getInstance(this).activityStop(this);
        }

    }

}
