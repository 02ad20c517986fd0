/*
 * Returns a launcher shortcut for QuickSettingsActivity: the result carries the launch intent, an
 * icon resource and a title, goes back with RESULT_OK, and the activity finishes at once without
 * showing anything.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lansator.litesub.R;

public class QuickSettingsStartShortcutActivity extends Activity {
	int counter = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	int resId;
    	int iconId = R.drawable.ic_quick_settings;
        
 		Intent launchIntent = new Intent(getApplicationContext(), QuickSettingsActivity.class);
 		
		Intent launcherIntent = new Intent();
        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), iconId));
        resId = R.string.launcher_quick_settings_shortcut_title;
        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(resId));
        // The result is set before finish so the caller receives the shortcut data.
        setResult(RESULT_OK, launcherIntent);

        finish();
    }
}
