/*
 * Changes the device ringer mode according to the "ringer_mode" extra and the current mode, then
 * finishes at once without showing any UI. On API 23 and later without notification policy access,
 * it opens the settings screen for that access and changes nothing. Otherwise it vibrates with the
 * configured pattern, applies one step of the chosen mode cycle, and sets
 * "sidelauncher_db_updated_flag" in the default preferences. finish() is called at the end of
 * onCreate on both paths.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;

public class RingerModeChangeActivity extends Activity {

    /**
     * Returned by loadVibratePattern when the pattern resource cannot be found.
     */
    private static final long[] fallbackVibratePattern = { 0, 1, 40, 41};
    private Vibrator vibrator;
    private long[] vibratePattern;

    /** Load a vibrate pattern from resources, falling back to the default pattern. */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            // A missing resource throws NotFoundException. The catch leaves pattern null, so the
            // fallback is used.
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }

        if (pattern == null) {
            return fallbackVibratePattern;
        }

        // Convert int[] to long[]
        long[] tmp = new long[pattern.length];
        // Each int is widened to long because vibrate() takes a long[] pattern.
        for (int i=0; i<pattern.length; i++) {
            tmp[i] = pattern[i];
        }
        return tmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logWithCaller(Log.ERROR, "RingerModeChangeActivity!");

        // 通知ポリシーへのアクセス権限チェック
        final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // isNotificationPolicyAccessGranted exists from API 23. The SDK check runs first, so on
        // older versions the call is never reached and the else branch runs.
        if(Build.VERSION.SDK_INT>=23 && !nm.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            startActivity(intent);
        } else {

            vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

            // Without a "ringer_mode" extra, the vibrate cycle is used.
            int mode = getIntent().getIntExtra("ringer_mode", AudioManager.RINGER_MODE_VIBRATE);

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // 触覚フィードバックだけは先に
            vibrator.vibrate(vibratePattern, -1);

            if (am != null) {
                int current_mode = am.getRingerMode();

                // The extra chooses a cycle and the current mode chooses the step. For example,
                // mode NORMAL with current VIBRATE sets SILENT, and mode 3 with current NORMAL
                // sets VIBRATE. Any value outside these cases changes nothing.
                switch (mode) {
                    // Requesting SILENT leaves the ringer as it is.
                    case AudioManager.RINGER_MODE_SILENT: // サイレント
                        break;
                    // Toggles between vibrate and normal. Both silent and normal go to vibrate,
                    // and vibrate goes to normal.
                    case AudioManager.RINGER_MODE_VIBRATE: // マナー
                        if (current_mode == AudioManager.RINGER_MODE_SILENT) {
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } else if (current_mode == AudioManager.RINGER_MODE_NORMAL) {
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } else if (current_mode == AudioManager.RINGER_MODE_VIBRATE) {
                            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        }
                        break;
                    // Toggles between normal and silent. Both vibrate and normal go to silent, and
                    // silent goes to normal.
                    case AudioManager.RINGER_MODE_NORMAL: // 通常
                        if (current_mode == AudioManager.RINGER_MODE_VIBRATE) {
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } else if (current_mode == AudioManager.RINGER_MODE_SILENT) {
                            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        } else if (current_mode == AudioManager.RINGER_MODE_NORMAL) {
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }
                        break;
                    // 3 lies outside the three AudioManager ringer constants (0 to 2). It steps
                    // through all of them in turn: vibrate to silent, silent to normal, normal to
                    // vibrate.
                    case 3:
                        // 順繰り
                        if (current_mode == AudioManager.RINGER_MODE_VIBRATE) {
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } else if (current_mode == AudioManager.RINGER_MODE_SILENT) {
                            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        } else if (current_mode == AudioManager.RINGER_MODE_NORMAL) {
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        }
                        break;
                }
            }

            // update なのだけ通知

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The flag is set even when the AudioManager was null or the mode was not changed.
            editor.putBoolean("sidelauncher_db_updated_flag", true);
            editor.commit();
        }

        // On the permission path the settings screen opens and this activity ends behind it, so
        // the user must trigger it again after granting access.
        finish();
    }

}
