/*
 * Returns a home-screen shortcut that starts StartShortcutActivity with shortcut_id 1 and a
 * launcher_page extra. If sidelauncher_start_page_first is off and more than one page is
 * configured, a single-choice dialog lets the user pick a start page or no preference. Otherwise
 * the shortcut is returned at once with page -1. Cancelling finishes without setting a result, so
 * the caller gets RESULT_CANCELED.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.StartShortcutActivity;

public class SetLauncherTileShortcutActivity extends Activity {
	/**
	 * Dialog index: 0 means no preferred page, n means page n.
	 */
	int selectedPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Holds the page count minus one, clamped at 0; for example "3" gives 2, and a count of 1
		// skips the dialog.
		int maxpages = Integer.parseInt(pref.getString("sidelauncher_max_page_count", "2")) - 1;
		if(maxpages < 0) {
			maxpages = 0;
		}
		if(pref.getBoolean("sidelauncher_start_page_first", false) == false && maxpages >0) {
			
			// One no-preference entry plus one per page: with a count of 3 the array is that entry
			// followed by "1", "2", "3".
			String[] pages = new String[maxpages+2];
			pages[0] = getString(R.string.sidelauncher_gesture_settings_launcher_tile_start_page_not_care);
			for(int j=1; j<pages.length; j++) {
				pages[j] = String.valueOf(j);
			}
			selectedPage = 0;
			
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.sidelauncher_gesture_settings_launcher_tile_start_page_dialog))
			.setSingleChoiceItems(pages, selectedPage,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedPage = which;
				}
			})
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String selectedPageString = "";
					// The shortcut title gains a " PageN" suffix only when a page was chosen.
					if(selectedPage > 0) {
						selectedPageString = " Page" + selectedPage;
					}

					Intent launchIntent = new Intent(getApplicationContext(), StartShortcutActivity.class);
					launchIntent.putExtra("shortcut_id", 1);
					// Converts to a 0-based page, so index 2 gives 1 and the no-preference index 0
					// gives -1, the same value as the no-dialog path.
					launchIntent.putExtra("launcher_page", selectedPage-1);
					
					Intent launcherIntent = new Intent();
			        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
			                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_litesub_icon));
			        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
			        		getString(R.string.sidelauncher_gesture_settings_launcher_tile) + selectedPageString);
			        setResult(RESULT_OK, launcherIntent);

			        finish();
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
		}
		else {
			Intent launchIntent = new Intent(getApplicationContext(), StartShortcutActivity.class);
			launchIntent.putExtra("shortcut_id", 1);
			launchIntent.putExtra("launcher_page", -1);
			
			Intent launcherIntent = new Intent();
	        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
	        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
	                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_litesub_icon));
	        launcherIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
	        		getString(R.string.sidelauncher_gesture_settings_launcher_tile));
	        setResult(RESULT_OK, launcherIntent);

	        finish();
		}
    }
}
