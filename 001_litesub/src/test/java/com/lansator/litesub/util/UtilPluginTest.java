package com.lansator.litesub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.Time;

import org.robolectric.RuntimeEnvironment;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The packaged 002_util plug-in, loaded the way the app loads it: asset, files/, DexClassLoader. */
@RunWith(RobolectricTestRunner.class)
public class UtilPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Object startMain() throws Exception {
        File zip = new File(app.getFilesDir(), "lansator_util.zip");
        try (InputStream in = app.getAssets().open("lansator_util.zip");
                FileOutputStream out = app.openFileOutput("lansator_util.zip", Context.MODE_PRIVATE)) {
            in.transferTo(out);
        }
        DexClassLoader loader = new DexClassLoader(zip.getAbsolutePath(),
                zip.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
        Class<?> clazz = loader.loadClass("com.lansator.util.StartMain");
        assertTrue(clazz.getClassLoader() != getClass().getClassLoader());
        return clazz.newInstance();
    }

    private boolean start(Object startMain) throws Exception {
        Method m = startMain.getClass().getMethod("startService", Context.class, Intent.class);
        return (Boolean) m.invoke(startMain, app, new Intent().setClassName(app, "com.lansator.litesub.controller.MainService"));
    }

    @Test
    public void startMainStartsTheServiceOnTheFirstDay() throws Exception {
        assertTrue(start(startMain()));
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("com.lansator.litesub.controller.MainService.start_service", started.getAction());
    }

    @Test
    public void startMainRefusesOnALaterDay() throws Exception {
        int today = Time.getJulianDay(System.currentTimeMillis(), 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("the_first_day", today - 2).commit();
        assertTrue(start(startMain()));
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertEquals("Service cannot be run!", ShadowToast.getTextOfLatestToast());
    }
}
