package com.lansator.litesub.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import com.lansator.litesub.R;

@RunWith(RobolectricTestRunner.class)
public class ActionActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent ItemLauncherView sends for an item that needs confirmation. */
    private static Intent confirmationIntent(Intent original, int itemType) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActionStartConfirmationActivity.class);
        i.putExtra("action_start_confirmation_original_intent", original.toUri(0));
        i.putExtra("action_start_confirmation_item_type", itemType);
        i.putExtra("use_vibration", false);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    @Test
    public void confirmationStartsTheItemOnlyOnStart() {
        Intent original = new Intent(app, WiFiModeChangeActivity.class);
        ActionStartConfirmationActivity closed = Robolectric.buildActivity(ActionStartConfirmationActivity.class,
                confirmationIntent(original, 0)).setup().get();
        // A tap on the sheet's own background is inside the dialog and keeps it; one outside closes it.
        View frame = closed.findViewById(R.id.layoutPosition);
        View sheet = closed.findViewById(R.id.layoutStartConfirmationSheet);
        int[] f = new int[2];
        int[] s = new int[2];
        frame.getLocationInWindow(f);
        sheet.getLocationInWindow(s);
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s[0] - f[0] + 2, s[1] - f[1] + 2, 0));
        assertFalse(closed.isFinishing());
        closed.findViewById(R.id.imageViewStartConfirmationClose).performClick();
        assertTrue(closed.isFinishing());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        ActionStartConfirmationActivity outside = Robolectric.buildActivity(ActionStartConfirmationActivity.class,
                confirmationIntent(original, 0)).setup().get();
        outside.findViewById(R.id.layoutPosition).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(outside.isFinishing());

        ActionStartConfirmationActivity a = Robolectric.buildActivity(ActionStartConfirmationActivity.class,
                confirmationIntent(original, 0)).setup().get();
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        a.findViewById(R.id.buttonStartConfirmationStart).performClick();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(original.getComponent(), started.getComponent());
        assertTrue(a.isFinishing());

        // Item type -1 is a service.
        Intent service = new Intent("show_notification_bar").setClassName(app, "com.lansator.litesub.controller.MainService");
        Robolectric.buildActivity(ActionStartConfirmationActivity.class, confirmationIntent(service, -1)).setup().get()
                .findViewById(R.id.buttonStartConfirmationStart).performClick();
        assertEquals("show_notification_bar", Shadows.shadowOf(app).getNextStartedService().getAction());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lightTurnsTheTorchOnThenOff() {
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics noFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadows.shadowOf(noFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadows.shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        Shadows.shadowOf(cm).addCamera("1", noFlash);
        Shadows.shadowOf(cm).addCamera("0", flash);

        ActivityController<LightChangeActivity> c = Robolectric.buildActivity(LightChangeActivity.class).setup();
        assertTrue(Shadows.shadowOf(cm).getTorchMode("0"));
        c.pause().stop();
        assertFalse(Shadows.shadowOf(cm).getTorchMode("0"));
        c.restart().resume();
        assertTrue(Shadows.shadowOf(cm).getTorchMode("0"));
        c.get().findViewById(R.id.light).performClick();
        assertFalse(Shadows.shadowOf(cm).getTorchMode("0"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void memoryCleanerKillsBackgroundAppsOnly() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo("fg", 1, new String[] {"com.fg"});
        foreground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo("bg", 2, new String[] {"com.bg"});
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf(am).setProcesses(Arrays.asList(cached, foreground));

        assertTrue(Robolectric.buildActivity(MemoryOptimizeActivity.class).setup().get().isFinishing());
        assertEquals("com.bg", Shadows.shadowOf(am).getBackgroundPackage());
        assertEquals(app.getString(R.string.memory_optimize_result, 1, 0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLauncherListsALaunchableAppAndStartsIt() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.mail";
        ri.activityInfo.name = "com.example.mail.Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.example.mail";
        ri.nonLocalizedLabel = "Mail";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, ri);

        AppLauncherDialogActivity a = Robolectric.buildActivity(AppLauncherDialogActivity.class).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.applauncher_base);
        int mail = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("com.example.mail".equals(((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName)) mail = i;
        }
        assertTrue(mail >= 0);
        grid.performItemClick(grid.getAdapter().getView(mail, null, grid), mail, mail);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), started.getComponent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkRecoveryTurnsWifiOffAndBackOn() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        NetworkRecoveryActivity a = Robolectric.buildActivity(NetworkRecoveryActivity.class).setup().get();
        assertFalse(wm.isWifiEnabled());
        assertFalse(a.isFinishing());
        ShadowLooper.idleMainLooper(NetworkRecoveryActivity.RECOVERY_DELAY, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(wm.isWifiEnabled());
        assertTrue(a.isFinishing());
    }

    @Test
    public void brightnessSheetChangesWindowBrightnessAndBlackFilter() throws Exception {
        // The extras SideLauncherDbHelper stores for the brightness tile.
        Intent tile = new Intent(app, BrightnessChangeActivity.class).putExtra("db_register_index", 0)
                .putExtra("isDlg", true).putExtra("auto_sensor", true);
        BrightnessChangeActivity a = Robolectric.buildActivity(BrightnessChangeActivity.class, tile).setup().get();
        ((SeekBar) a.findViewById(R.id.seekBarBrightnessConf)).setProgress(40);
        assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        Shadows.shadowOf(app).clearStartedServices();
        ((CheckBox) a.findViewById(R.id.checkBoxBlackFilterConf)).setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("black_filter_enabled", false));
        assertEquals("com.lansator.litesub.controller.MainService.start_black_filter",
                Shadows.shadowOf(app).getNextStartedService().getAction());
        a.findViewById(R.id.imageViewBrightnessClose).performClick();
        assertTrue(a.isFinishing());

        // BlackFilterSwitch flips the stored state.
        Robolectric.buildActivity(BrightnessChangeActivity.class,
                new Intent(app, BrightnessChangeActivity.class).putExtra("isSwitchBF", true)).setup();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("black_filter_enabled", true));
        assertEquals("com.lansator.litesub.controller.MainService.stop_black_filter",
                Shadows.shadowOf(app).getNextStartedService().getAction());

        // Given values, as IntentActivity's BrightnessChange forwards them.
        Intent given = new Intent(app, BrightnessChangeActivity.class).putExtra("isAuto", false)
                .putExtra("brightness_value", 200).putExtra("black_filter_enabled", true)
                .putExtra("black_filter_ratio", 150).putExtra("black_filter_color", 0xFF112233);
        assertTrue(Robolectric.buildActivity(BrightnessChangeActivity.class, given).setup().get().isFinishing());
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(app).getInt("black_filter_ratio", 0));
        assertEquals(0xFF112233, PreferenceManager.getDefaultSharedPreferences(app).getInt("black_filter_color", 0));
        assertEquals("com.lansator.litesub.controller.MainService.start_black_filter",
                Shadows.shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void mirrorOpensTheFrontCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);

        MirrorQuickActivity a = Robolectric.buildActivity(MirrorQuickActivity.class).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        FrameLayout preview = (FrameLayout) a.findViewById(R.id.previewLayout);
        assertTrue(preview.getChildAt(0) instanceof PreviewSurfaceView);
        preview.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }
}
