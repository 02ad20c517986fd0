/*
 * Launches the app the way the home screen would, under Robolectric with native graphics on a
 * 360x640dp xhdpi screen, and renders the result to a PNG. The launcher activity is found through
 * PackageManager, loaded by class name, set up through its full start, and then the main looper is
 * drained. After that its decor view is drawn into a bitmap.
 */
package com.lansator.litesub;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (not a test; surefire does not pick it by name):
 * {@code mvn -q test -Dtest=AppStart}. It asks PackageManager for the manifest's MAIN/LAUNCHER
 * activity, boots it under Robolectric and writes its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // An app with no launcher entry fails here as an assertion instead of as an index error on
        // the next line.
        assertNotNull(launchers.isEmpty() ? null : launchers.get(0));
        Intent intent = new Intent(main).setClassName(app, launchers.get(0).activityInfo.name);
        // asSubclass throws if the named class is not an Activity. setup() runs the lifecycle up
        // to resumed and visible.
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Runs tasks posted during startup, so the window captured below reflects them.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        // At xhdpi (density 2) the qualifiers give a 720x1280 pixel screen, which the decor is
        // expected to fill.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + intent.getComponent().getClassName() + "; window in " + png.getAbsolutePath());
    }
}
