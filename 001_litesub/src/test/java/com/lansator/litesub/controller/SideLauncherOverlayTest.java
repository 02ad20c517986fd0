/*
 * Robolectric tests that start MainService with its start action and drive the overlay windows it
 * adds. Each test finds those windows through MainServiceTest.windows() and feeds them synthetic
 * touches, further service intents or main-looper idling. Outcomes are read from the window list
 * and from the shadow application's next started activity. Rows that putRow writes to the
 * "registered_app" table decide what a slot launches. Rows and preferences a test depends on are
 * written before the start() or send() call that should read them.
 */
package com.lansator.litesub.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.FloatingHandleView;
import com.lansator.litesub.sidelauncher.ItemLauncherView;
import com.lansator.litesub.sidelauncher.LightChangeActivity;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;
import com.lansator.litesub.sidelauncher.SideLauncherMenu;
import com.lansator.litesub.sidelauncher.SideLauncherView;
import com.lansator.litesub.sidelauncher.SidebarItem;
import com.lansator.litesub.sidelauncher.SwipeHomeButtonActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The ignition bar, floating icon and tile launcher that MainService builds and drives. */
@RunWith(RobolectricTestRunner.class)
public class SideLauncherOverlayTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set only by start(), so send() and anything relying on a running service need start() to
     * have run first.
     */
    ServiceController<MainService> controller;

    /**
     * Sets "service_start" to true before the start intent is delivered, then runs create()
     * followed by startCommand with start id 1.
     */
    void start() {
        prefs.edit().putBoolean("service_start", true).commit();
        controller = Robolectric.buildService(MainService.class,
                new Intent(app, MainService.class).setAction("com.lansator.litesub.controller.MainService.start_service")).create().startCommand(0, 1);
    }

    /**
     * Reuses the controller from start() and delivers the intent as start id 2. setClass makes a
     * bare action such as "show" an explicit intent aimed at MainService.
     */
    void send(Intent intent) {
        controller.withIntent(intent.setClass(app, MainService.class)).startCommand(0, 2);
    }

    /**
     * Returns the first window in MainServiceTest.windows() that is an instance of c, or null if
     * there is none. Because isInstance also matches subclasses, window(ImageView.class) returns
     * any window that is an ImageView or extends it.
     */
    static <T> T window(Class<T> c) {
        for (View v : MainServiceTest.windows()) if (c.isInstance(v)) return c.cast(v);
        return null;
    }

    /**
     * Dispatches a single-pointer event whose down time and event time are both now, with meta
     * state 0. Dispatch runs synchronously, so work a handler posts with a delay still needs the
     * looper idled. The event is recycled once dispatched.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Deletes any row at localIndex before inserting, so calling twice for one index leaves one
     * row. The intent is stored as its toUri(0) string and the label as "row" plus the index.
     * needRelaunchTile and visible_type are always written as 0.
     */
    void putRow(int localIndex, Intent intent, int itemType, int needConfirmation) {
        ContentValues cv = new ContentValues();
        cv.put("local_index", localIndex);
        cv.put("app_name", "row" + localIndex);
        cv.put("intent", intent.toUri(0));
        cv.put("item_type", itemType);
        cv.put("needConfirmation", needConfirmation);
        cv.put("needRelaunchTile", 0);
        cv.put("visible_type", 0);
        SideLauncherDbHelper helper = new SideLauncherDbHelper(app);
        helper.getWritableDatabase().delete("registered_app", "local_index = ?", new String[] { String.valueOf(localIndex) });
        helper.getWritableDatabase().insert("registered_app", null, cv);
        helper.close();
    }

    @Test
    public void showBuildsBarAndIconHideRemovesThemForAWhile() {
        start();
        SideLauncherView bar = window(SideLauncherView.class);
        assertNotNull(bar);
        // Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits, so a gravity of
        // RIGHT|CENTER_VERTICAL still passes.
        assertEquals(Gravity.RIGHT, ((WindowManager.LayoutParams) bar.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Reference equality: the bar recorded as the right view must be the very view in the
        // window list.
        assertTrue(MainService.getIgnitionBarState().rightView == bar);
        // No floating icon yet, because its preference is only switched on further down.
        assertNull(window(FloatingHandleView.class));

        prefs.edit().putBoolean("sidelauncher_view_floating_icon_enabled", true).commit();
        send(new Intent("show"));
        assertNotNull(window(SideLauncherView.class));
        assertNotNull(window(FloatingHandleView.class));

        // This extra is in milliseconds: IntentActivity turns 5 seconds into 5000. Every window
        // goes at once, and idling 3000 ms brings back both the bar and the icon.
        send(new Intent("hide").putExtra("hide_seconds", 3000));
        assertTrue(MainServiceTest.windows().isEmpty());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNotNull(window(SideLauncherView.class));
        assertNotNull(window(FloatingHandleView.class));
    }

    @Test
    public void swipeOnTheBarOpensTheTilesAndATapStartsTheItem() {
        start();
        // Touches go to the bar's first child rather than to the window root.
        View strip = window(SideLauncherView.class).getChildAt(0);
        touch(strip, MotionEvent.ACTION_DOWN, 10, 300);
        // From x=10 to x=-300 at a constant y: a 310-pixel leftward drag from the right-edge bar.
        touch(strip, MotionEvent.ACTION_MOVE, -300, 300);

        ItemLauncherView tiles = window(ItemLauncherView.class);
        assertNotNull(tiles);
        SideLauncherMenu menu = tiles.getItemView();
        assertEquals(0, menu.getCurrentPage());
        SidebarItem first = menu.getItemAt(0);
        // The default first cell is the brightness item, which is checked by its label string
        // resource.
        assertEquals(app.getString(R.string.app_name_brightness_change), first.getLabel());

        // What a tap on the first cell does.
        tiles.dismiss(first.getIntent(), first.isActive(), first.getProgress(), false, menu.toAbsoluteIndex(0),
                first.getType(), first.getGroup(), first.getExtra());
        // Dismissing with the item's data closes the tile window before the item starts.
        assertNull(window(ItemLauncherView.class));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(first.getIntent().getComponent(), started.getComponent());
    }

    @Test
    public void aTapFollowedBySwipeOnTheBarIsOnlyTheSwipe() {
        // Slot 1004 is given an activity so that, if the earlier tap were run as its own action, a
        // started activity would be recorded.
        putRow(1004, new Intent(app, LightChangeActivity.class), 0, 0);
        start();
        View strip = window(SideLauncherView.class).getChildAt(0);
        touch(strip, MotionEvent.ACTION_DOWN, 10, 300);
        // DOWN and UP at the same point form the tap; the swipe that follows starts again from a
        // fresh DOWN.
        touch(strip, MotionEvent.ACTION_UP, 10, 300);
        touch(strip, MotionEvent.ACTION_DOWN, 10, 300);
        touch(strip, MotionEvent.ACTION_MOVE, -300, 300);
        assertNotNull(window(ItemLauncherView.class));
        // Idling one second lets any delayed work run, so the null below shows that the tap
        // started nothing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anItemThatNeedsConfirmationGoesThroughTheConfirmation() throws Exception {
        Intent light = new Intent(app, LightChangeActivity.class);
        // needConfirmation is 1 for this row.
        putRow(0, light, 0, 1);
        start();
        // "start_tile" with page 0 opens the tiles directly, with no gesture.
        send(new Intent("start_tile").putExtra("launcher_page", 0));
        ItemLauncherView tiles = window(ItemLauncherView.class);
        SidebarItem first = tiles.getItemView().getItemAt(0);
        // Passes inactive, progress 0, not the extra flag, and absolute index 0.
        tiles.dismiss(first.getIntent(), false, 0, false, 0, first.getType(), first.getGroup(), first.getExtra());
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.lansator.litesub.sidelauncher.ActionStartConfirmationActivity", started.getComponent().getClassName());
        // The original intent travels as a URI string extra; parseUri with flags 0 reverses the
        // toUri(0) form that putRow stored.
        assertEquals(light.getComponent(), Intent.parseUri(started.getStringExtra("action_start_confirmation_original_intent"), 0).getComponent());
    }

    @Test
    public void aTileMarkedToReopenComesBackAfterItsItemRuns() {
        putRow(0, new Intent(app, LightChangeActivity.class), 0, 0);
        ContentValues relaunch = new ContentValues();
        // putRow always writes needRelaunchTile as 0, so the flag is switched on with a separate
        // update.
        relaunch.put("needRelaunchTile", 1);
        SideLauncherDbHelper helper = new SideLauncherDbHelper(app);
        helper.getWritableDatabase().update("registered_app", relaunch, "local_index = ?", new String[] { "0" });
        helper.close();
        start();
        send(new Intent("start_tile").putExtra("launcher_page", 0));
        ItemLauncherView tiles = window(ItemLauncherView.class);
        SidebarItem first = tiles.getItemView().getItemAt(0);
        tiles.dismiss(first.getIntent(), false, 0, false, 0, first.getType(), first.getGroup(), first.getExtra());
        assertNull(window(ItemLauncherView.class));
        assertEquals(LightChangeActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The tiles are not back straight after the launch; idling 500 ms reopens them.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(window(ItemLauncherView.class));
    }

    @Test
    public void aSingleTapOnTheFloatingIconRunsItsSlot() {
        // The row goes to slot 3024 before start(), so the service reads it when it builds the
        // icon.
        putRow(3024, new Intent(app, LightChangeActivity.class), 0, 0);
        prefs.edit().putBoolean("sidelauncher_view_floating_icon_enabled", true).commit();
        start();
        FloatingHandleView icon = window(FloatingHandleView.class);
        touch(icon, MotionEvent.ACTION_DOWN, 20, 20);
        touch(icon, MotionEvent.ACTION_UP, 20, 20);
        // Idles 300 ms so any delayed tap handling runs before the started activity is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LightChangeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theHomeKeySwipeRunsSlot4000() {
        // Slot 4000 holds the action that the home-key swipe runs.
        putRow(4000, new Intent(app, LightChangeActivity.class), 0, 0);
        start();
        // setup() takes SwipeHomeButtonActivity through its lifecycle, and the following idle runs
        // whatever it posts.
        Robolectric.buildActivity(SwipeHomeButtonActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LightChangeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theBackgroundImageShowsBehindTheTilesWhileTheyAreOpen() throws Exception {
        // Writes a 40x60 PNG into the app's private files (mode 0) under the name that the
        // preference below points at.
        try (FileOutputStream out = app.openFileOutput("sidelauncher_bgimage_portrait.png", 0)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A transparency of 50 is expected to yield alpha 0.5, which is checked within 0.001.
        prefs.edit().putBoolean("sidelauncher_background_image_enable", true)
                .putString("sidelauncher_bgimage_portrait.png", "sidelauncher_bgimage_portrait.png")
                .putInt("sidelauncher_background_image_transparency", 50).commit();
        start();
        send(new Intent("start_tile").putExtra("launcher_page", 0));
        ImageView background = window(ImageView.class);
        assertNotNull(background);
        assertEquals(0.5f, background.getAlpha(), 0.001f);
        // The background sits earlier in the window list than the tile window.
        assertTrue(MainServiceTest.windows().indexOf(background) < MainServiceTest.windows().indexOf(window(ItemLauncherView.class)));
        send(new Intent("close_tile"));
        // "close_tile" removes the background together with the tiles.
        assertNull(window(ImageView.class));
    }
}
