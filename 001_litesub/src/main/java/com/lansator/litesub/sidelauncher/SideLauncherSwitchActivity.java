/*
 * Forwards a show or hide request for the side launcher to MainService, then finishes without
 * showing UI. Requests are sent only when the "service_start" preference is true. After the
 * show/hide action, a "hide_notification_bar" action is always sent to the same service.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lansator.litesub.controller.MainService;

public class SideLauncherSwitchActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // When the service is not marked as started, no intent is sent and the activity just
            // finishes.
            boolean service_start = prefs.getBoolean("service_start", false);
            if (service_start) {
                // A missing "show" extra counts as show.
                boolean show = getIntent().getBooleanExtra("show", true);
                Intent intent;
                intent = new Intent(this, MainService.class);
                if (show) {
                    intent.setAction("show");
                } else {
                    intent.setAction("hide");
                }
                startService(intent);

                // Sent after the show/hide request in both cases, as a separate service start with
                // its own action.
                Intent statusbar_intent = new Intent(getApplicationContext(), MainService.class);
                statusbar_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                statusbar_intent.setAction("hide_notification_bar");
                startService(statusbar_intent);
            }

            finish();
    }

}
