/*
 * Decides from times kept in the default SharedPreferences whether an opening ad or a
 * recommendation ad is due. In these classes only isOpenAdDue writes ad_recommend_lasttime, so
 * shouldShowRecommendAd returns false until isOpenAdDue has run once. Each recommendation shown
 * raises a counter, and that counter lengthens the next wait by a week up to a cap.
 */
package com.lansator.litesub.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 広告表示間隔を判定する
 *
 */
public class AdScheduler {
    /*
     * 前回画面表示からの時間が3時間を超えた場合、
     * または時計が9時間以上戻された場合に true
     */
    public static boolean isOpenAdDue(Context _context) {
        /* minimum interval 3 hours */
        long interval = 1000 * 3600 * 3;
        /* 時計が戻された場合の許容幅 9 hours */
        long backward = 1000 * 3600 * 9;

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());

        /* 今の時刻 */
        long time_now = System.currentTimeMillis();

        /* 前回画面表示時刻の取得 */
        long time_lastBeShown = prefs.getLong("ad_open_lasttime", 0);

        /* 初回起動時は現在時刻を保存 */
        if (time_lastBeShown == 0) {
            // A missing time reads as 0. Storing now makes the first check measure from this
            // launch, so it returns false instead of treating the epoch as the last showing.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("ad_open_lasttime", time_now);
            ed.commit();
            time_lastBeShown = time_now;
        }

        /* おススメ表示時刻が未保存なら現在時刻を保存 */
        if (prefs.getLong("ad_recommend_lasttime", -1) == -1) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("ad_recommend_lasttime", time_now);
            ed.commit();
        }

        // Example: a last showing 4 hours ago gives 14,400,000 ms, above the 10,800,000 ms
        // interval, so true. A clock set back 10 hours gives -36,000,000, below -32,400,000, so
        // also true.
        long elapsed = time_now - time_lastBeShown;
        return elapsed > interval || elapsed < -backward;
    }

    public static boolean shouldShowRecommendAd(Context _context) {
        /* 表示回数ごとに間隔を1週間ずつ延ばす(上限あり) */
        long normalbase = 1000 * 3600 * 24;
        long adOffset = 1000 * 3600 * 24 * 7;
        long maxInterval = 889032704L;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());

        /* 今の時刻 */
        long time_now = System.currentTimeMillis();
        /* 前回おススメ表示時刻の取得(存在しなければ無効の証) */
        long time_recommend = prefs.getLong("ad_recommend_lasttime", -1);
        /* 表示回数 */
        long count = prefs.getLong("ad_recommend_count", 0);
        // Count 0 waits 86,400,000 ms (one day) and count 1 waits 691,200,000 ms (eight days).
        // From count 2, 1,296,000,000 exceeds maxInterval, so the cap is used instead.
        long waitTime = adOffset * count + normalbase;

        // A stored -1 means no time was ever saved, so no ad is shown. Only the count is raised
        // here; the stored time stays as it was.
        if (time_recommend > 0 && time_now - time_recommend > (waitTime <= maxInterval ? waitTime : maxInterval)) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("ad_recommend_count", count + 1);
            ed.commit();
            return true;
        }
        return false;
    }
}
