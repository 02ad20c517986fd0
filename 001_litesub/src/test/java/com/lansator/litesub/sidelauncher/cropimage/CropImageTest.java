/*
 * Robolectric tests of bitmap trimming, adaptive-icon cropping and the image picker. Before each
 * test, a FakeMediaProvider is registered under MediaStore's authority, so MediaStore queries made
 * by the app reach in-memory rows. putImage writes a real PNG file, inserts its row and makes the
 * row's URI readable as a stream. The public putImage and pngTag helpers can be reused by other
 * tests in the package.
 */
package com.lansator.litesub.sidelauncher.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.lansator.litesub.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMediaProvider media;

    @Before
    public void setUp() {
        // The authority "media" is the one MediaStore URIs use. Running this in @Before gives each
        // test a new provider with no rows left from earlier tests.
        media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    }

    /** A 300x200 PNG put on storage and into MediaStore, as a gallery holds it. */
    public static Uri putImage(Application app, String name) throws Exception {
        // The pixels are solid red, so the image is fully opaque; the PNG quality argument is
        // ignored because PNG is lossless.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File file = new File(app.getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The shadow resolver does not open provider files on its own. The supplier makes
        // openInputStream(uri) return a new stream over the file on each call.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (Exception e) {
                // The supplier cannot throw the checked FileNotFoundException, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
        return uri;
    }

    public static String pngTag(String path) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(path)) {
            in.read(head);
        }
        // A PNG file starts with one non-ASCII byte followed by the letters "PNG", so bytes 1 to 3
        // give "PNG" for a file written as PNG.
        return new String(head, 1, 3, "US-ASCII");
    }

    @Test
    public void trimBitmapRemovesTransparentBorderAndIconCropKeepsTheMiddle() {
        Bitmap b = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        // Blue covers x 2 to 4 and y 3 to 6, a block 3 wide and 4 tall. Trimming must return
        // exactly that block, with its first blue pixel at (0, 0).
        for (int y = 3; y <= 6; y++) for (int x = 2; x <= 4; x++) b.setPixel(x, y, Color.BLUE);
        Bitmap t = CropUtil.trimBitmap(b);
        assertEquals(3, t.getWidth());
        assertEquals(4, t.getHeight());
        assertEquals(Color.BLUE, t.getPixel(0, 0));
        // Nothing visible: the whole image stays.
        assertEquals(10, CropUtil.trimBitmap(Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888)).getWidth());

        // An adaptive icon's 108 units show only the middle 72; the result is a new bitmap.
        Bitmap icon = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        // (108 - 72) / 2 = 18, so (18, 18) is the top-left corner of the middle 72 units and must
        // map to (0, 0) after cropping.
        icon.setPixel(18, 18, Color.GREEN);
        Bitmap c = CropImageUtils.cropBitmap(icon);
        assertNotSame(icon, c);
        assertEquals(72, c.getWidth());
        assertEquals(Color.GREEN, c.getPixel(0, 0));
    }

    @Test
    public void pickerReturnsTheUriOfAnImageInMediaStore() throws Exception {
        Uri image = putImage(app, "photo.png");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // setup() takes the activity through create, start and resume, so the grid is filled
        // before it is inspected.
        Activity picker = Robolectric.buildActivity(CropImagePickerActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.cropPicerGridView);
        // Only one row was inserted, so the grid has one item.
        assertEquals(1, grid.getAdapter().getCount());
        // A click at position 0 with no view and id 0 is enough to pick the first image.
        grid.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(image, shadowOf(picker).getResultIntent().getData());
    }
}
