/*
 * Opens or closes the system notification shade by calling the platform's StatusBarManager class
 * through reflection, then finishes. The direction comes from the "down" extra, which defaults to
 * opening the shade. The work happens in onResume. After a successful expand it also sends the
 * "bar_top" action to MainService. Any reflection failure is logged, and the activity still
 * finishes.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.controller.MainService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StartNotificationBarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Stays true when there are no extras or no "down" key, so a bare launch expands the
        // shade.
        boolean down = true;
        if(bundle != null) {
            down = bundle.getBoolean("down", true);
        }

        DebugLog.logWithCaller(Log.ERROR, "StartNotificationBarActivity!");

        Method method = null; // 変数宣言
        Object statusBarService = null;
        try {
            if (down) {
                // 通知バー
                statusBarService = this.getSystemService("statusbar");
                // On API 17 and later the method name is expandNotificationsPanel. On every
                // earlier level the nested conditional yields "expand".
                method = Class.forName("android.app.StatusBarManager").getMethod(
                        Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT ? "expandNotificationsPanel" :
                                Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT
                                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? "expand" : "expand");
                if (method != null){
                    method.invoke(statusBarService);
                }
            } else {
                // 通知バー
                statusBarService = this.getSystemService("statusbar");
                // On API 17 and later the method name is collapsePanels. On every earlier level
                // the nested conditional yields "collapse".
                method = Class.forName("android.app.StatusBarManager").getMethod(
                        Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT ? "collapsePanels" :
                                Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT
                                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? "collapse" : "collapse");
                if (method != null){
                    method.invoke(statusBarService);
                }
            }

            // 通知バーを出現させた場合にのみ補填
            if (down) {
                Intent service_intent = new Intent(this, MainService.class);
                service_intent.setAction("bar_top");
                startService(service_intent);
            }

        } catch (ClassNotFoundException cname) {
            // 例外処理
            Log.e("StartNotificationBarActivity", "status bar call failed", cname);
        } catch (SecurityException sname) {
            // 例外処理
            Log.e("StartNotificationBarActivity", "status bar call failed", sname);
        } catch (NoSuchMethodException sname) {
            // 例外処理
            Log.e("StartNotificationBarActivity", "status bar call failed", sname);
        } catch (IllegalArgumentException name){
            // 例外処理
            Log.e("StartNotificationBarActivity", "status bar call failed", name);
        } catch (IllegalAccessException name){
            // 例外処理
            Log.e("StartNotificationBarActivity", "status bar call failed", name);
        } catch (InvocationTargetException name){
            // 例外処理
            Log.e("StartNotificationBarActivity", "status bar call failed", name);
        }

        // Runs after success or after a logged failure, so the activity never stays open.
        finish();
    }

}
