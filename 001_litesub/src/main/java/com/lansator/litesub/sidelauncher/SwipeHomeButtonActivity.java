/*
 * In onResume it asks MainService to open the side launcher and raises the static
 * MainService.launching flag, but only when the "service_start" preference is true. Otherwise it
 * shows a toast asking the user to start the service. It finishes right after in both cases.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

public class SwipeHomeButtonActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean service_start = prefs.getBoolean("service_start", false);
        if (service_start) {
            // Opens through a static MainService helper with the application context, so the call
            // does not depend on this short-lived activity.
            MainService.openSideLauncher(getApplicationContext(), true, 0, -3, 4000);
            // The shared static flag is set right after the open request, on the main thread.
            MainService.launching = true;
        } else {
            Toast.makeText(this, R.string.service_is_not_running_and_request_start, Toast.LENGTH_LONG).show();
        }

        finish();
    }

}
