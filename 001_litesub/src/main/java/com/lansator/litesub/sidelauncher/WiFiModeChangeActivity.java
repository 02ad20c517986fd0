/*
 * Activity with no layout that, when started, vibrates once, flips Wi-Fi to the opposite of its
 * current state, sets a flag in the default shared preferences and finishes itself straight away.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;

/*---------------------------------------*
 * WiFi ON/OFFアクティビティ
 *---------------------------------------*/
public class WiFiModeChangeActivity extends Activity {
  private Vibrator vibrator;
  /**
   * Timings passed to Vibrator.vibrate as alternating off and on durations in milliseconds,
   * starting with an off period; the default {0,1,40,41} buzzes 1 ms, pauses 40 ms, then buzzes 41
   * ms.
   */
  private long[] vibratePattern;

  // デフォルトのバイブパターン
  private static final long[] DEFAULT_VIBRATE_PATTERN = {
      0, 1, 40, 41
  };

  /*------------------------------------------------------------*
   * バイブパターンロード
   * @param resId int : パターンのリソースID
   * @return long[] : パターンデータ
   *------------------------------------------------------------*/
  private long[] loadVibratePattern(int resId) {
    int[] pattern = null;
    long[] lj = null;

    try {
      // The resource holds ints, so each value is widened to long below because Vibrator takes a
      // long array.
      pattern = getResources().getIntArray(resId);
    } catch (Resources.NotFoundException e) {
      // A missing resource is only logged; pattern stays null and the default pattern is used.
      Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
    }

    // Bogus pattern, use default
    if (pattern == null) {
      lj = DEFAULT_VIBRATE_PATTERN;
    } else {
      lj = new long[pattern.length];
      for (int i = 0; i < pattern.length; i++) {
        lj[i] = pattern[i];
      }
    }

    return lj;
  }

  /*------------------------------------------------------------*
   * onCreate
   * @see android.app.Activity#onCreate(android.os.Bundle)
   *------------------------------------------------------------*/
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DebugLog.logWithCaller(Log.ERROR, "WiFiModeChangeActivity!");

    // バイブ
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // The vibration runs before the toggle, so it happens even when no WifiManager is available.
    vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

    // Wi-Fi制御
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    // Wi-FiのON/OFF切り替え
    vibrator.vibrate(vibratePattern, -1);

    if (wifiManager != null) {
      // Enables Wi-Fi when it is off and disables it when it is on; a null manager skips the
      // toggle.
      wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
    }

    // 反映
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    // 再読み込みさせる
    editor.putBoolean("sidelauncher_db_updated_flag", true);
    editor.commit();

    // アクティビティを終了する
    finish();
  }
}
