/*
 * Handles launcher shortcut intents by reading "shortcut_id" and "launcher_page" extras. Shortcut
 * 1 is the only one acted on. If the service is marked started, it sends MainService a
 * "start_tile" request for the given page. If not, it shows a toast asking the user to start the
 * service. It finishes in every case.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

public class StartShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parse parameterss
        int shortcut_id = -1;
        // Both values default to -1 when extras are absent, and the page is passed to the service
        // unchanged, including -1.
        int launcher_page = -1;
        if (getIntent().getExtras()!=null) {
            shortcut_id = getIntent().getExtras().getInt("shortcut_id", -1);
            launcher_page = getIntent().getExtras().getInt("launcher_page", -1);
        }

        // Any other id, including the -1 default, does nothing but finish.
        if (shortcut_id==1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean service_start = prefs.getBoolean("service_start", false);
            // The "service_start" preference decides between sending the request and showing the
            // toast. The service is not started when the flag is false.
            if (service_start) {
                Intent intent = new Intent(getApplicationContext(), MainService.class);
                intent.setAction("start_tile");
                intent.putExtra("mode", 0);
                intent.putExtra("launcher_page", launcher_page);
                intent.putExtra("touch_index", -2);
                startService(intent);
            }else{
                Toast.makeText(this, R.string.service_is_not_running_and_request_start, Toast.LENGTH_LONG).show();
            }
        }

        finish();

    }

}
