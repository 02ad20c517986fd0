/*
 * Follows an image from the MediaStore through the switch icon screen. The test taps an icon,
 * confirms, chooses the built-in picker from the source list and feeds back a picked image. It
 * then runs CropImageActivity on the crop intent the screen starts and hands its result back.
 * Finally it checks that the saved icon is a 128x128 PNG, that the preference flag for that icon
 * is set and that the crop's MediaStore entry was deleted.
 */
package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.cropimage.CropImageActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropImagePickerActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropImageTest;
import com.lansator.litesub.sidelauncher.cropimage.FakeMediaProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwitchIconSettingsActivityTest {

    /**
     * Depth-first search of a view tree for the first ListView, returning null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void croppedPickedImageBecomesThe128x128SwitchIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers FakeMediaProvider under the media authority so MediaStore uris resolve inside
        // the test.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // A 300x200 image in MediaStore, as the picker returns it.
        Uri image = CropImageTest.putImage(app, "photo.png");

        Activity screen = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.imageView_sound_on).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Built-in picker: 210, then the crop: 211.
        ListView sources = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position 1 in the source list is the built-in picker.
        sources.performItemClick(null, 1, 1);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        // receiveResult delivers the picked uri to the screen's onActivityResult, which leads it
        // to start the crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        // The crop intent is replayed into a real CropImageActivity, and save finishes it with the
        // cropped image's uri as its result.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.save).performClick();
        Intent cropped = shadowOf(crop).getResultIntent();
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), cropped);

        // The icon file is named after the same key as the preference flag checked below.
        File icon = screen.getFileStreamPath("switch_icon_ringer_sound_on");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, so the size is read without loading the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(icon.getPath(), o);
        assertEquals(128, o.outWidth);
        assertEquals(128, o.outHeight);
        assertEquals("PNG", CropImageTest.pngTag(icon.getPath()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("switch_icon_ringer_sound_on", false));
        // The crop's MediaStore entry is gone once copied.
        assertFalse(app.getContentResolver().query(cropped.getData(),
                new String[] { MediaStore.Images.Media.DATA }, null, null, null).moveToFirst());
    }
}
