/*
 * Shows the special-control preference screen and sets the remove_ad checkbox to enabled, with its
 * checked state taken from the stored value. The activity finishes whenever it pauses, so leaving
 * it closes the screen instead of keeping it on the back stack.
 */
package com.lansator.litesub.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lansator.litesub.R;

public class SettingsSpecialControlActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preference_special_control);
        
        final SharedPreferences μsetting =
        		PreferenceManager.getDefaultSharedPreferences(SettingsSpecialControlActivity.this);
        
        CheckBoxPreference rad = (CheckBoxPreference)this.findPreference("remove_ad");
        rad.setEnabled(true);
        rad.setChecked(μsetting.getBoolean("remove_ad", false));
    }

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

}
