/*
 * End-to-end test of choosing a portrait background: a preference click, a dialog choice, a preset
 * picker, then a crop that is saved. Each step's result is handed back to the settings screen with
 * receiveResult, in the order the system would deliver it. The test then checks that the stored
 * file is a PNG sized to the display in portrait orientation and that the preference holds its
 * file name.
 */
package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.GridView;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.cropimage.CropImageActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropImageTest;
import com.lansator.litesub.sidelauncher.cropimage.CropPresetPickerActivity;
import com.lansator.litesub.sidelauncher.cropimage.FakeMediaProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundImageCropTest {

    @Test
    public void presetCroppedAtTheDisplayAspectBecomesThePortraitBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers FakeMediaProvider under the "media" authority, so media queries made during
        // the flow resolve against it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        SettingsTabSideLauncherActivity screen =
                Robolectric.buildActivity(SettingsTabSideLauncherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        Preference portrait = screen.findPreference("sidelauncher_background_image_portrait");
        // Calls the click listener directly instead of going through the preference list.
        portrait.getOnPreferenceClickListener().onPreferenceClick(portrait);
        // The negative button is the choice that leads to the preset picker, as the assertion
        // below shows; idling then runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropPresetPickerActivity.class.getName(), pick.getComponent().getClassName());
        Activity presets = Robolectric.buildActivity(CropPresetPickerActivity.class, pick).setup().get();
        ((GridView) presets.findViewById(R.id.cropPicerGridView)).performItemClick(null, 0, 0);
        // Returns the picker's result code and intent to the settings screen, which then starts
        // the crop activity.
        shadow.receiveResult(pick, shadowOf(presets).getResultCode(), shadowOf(presets).getResultIntent());

        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.save).performClick();
        // Delivers the crop result, after which the screen writes the background file and the
        // preference.
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        File bg = screen.getFileStreamPath("sidelauncher_bgimage_portrait.png");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the bounds, so the size is read without loading the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bg.getPath(), o);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // min and max make the check independent of orientation: a display reported as 800x480
        // still expects 480 wide by 800 high.
        assertEquals(Math.min(dm.widthPixels, dm.heightPixels), o.outWidth);
        assertEquals(Math.max(dm.widthPixels, dm.heightPixels), o.outHeight);
        // The file content must be PNG, as read by CropImageTest.pngTag, not just carry a .png
        // name.
        assertEquals("PNG", CropImageTest.pngTag(bg.getPath()));
        assertEquals("sidelauncher_bgimage_portrait.png", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("sidelauncher_bgimage_portrait.png", null));
    }
}
