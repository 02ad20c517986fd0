package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lansator.litesub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's settings screens: grid size, and the action of a gesture slot. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void quickSettingsChangesColumnsAndRows() {
        QuickSettingsActivity activity = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        activity.findViewById(R.id.imageButton_add_column).performClick();
        activity.findViewById(R.id.imageButton_remove_row).performClick();
        activity.findViewById(R.id.imageButton_remove_row).performClick();

        assertEquals("4", ((TextView) activity.findViewById(R.id.textView_column)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.textView_row)).getText().toString());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("sidelauncher_view_icon_count_per_column", -9));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("sidelauncher_view_icon_count_per_row", -9));
    }
}
