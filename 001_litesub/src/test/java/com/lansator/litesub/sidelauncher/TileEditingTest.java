package com.lansator.litesub.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Filling and editing a tile slot from the tile menu, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class TileEditingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks row {@code pos} of the first list or grid in the latest dialog. */
    static void clickRow(int pos) {
        AbsListView list = find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    /** An installed app with a launcher activity. */
    static ComponentName installApp(String pkg, String label) {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        Shadows.shadowOf(pm).installPackage(pi);
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        icon.eraseColor(android.graphics.Color.RED);
        android.graphics.drawable.BitmapDrawable drawable = new android.graphics.drawable.BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon);
        Shadows.shadowOf(pm).setApplicationIcon(pkg, drawable);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A device reports the app's icon for an activity that has none of its own.
        Shadows.shadowOf(pm).addActivityIcon(main, drawable);
        Shadows.shadowOf(pm).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(pm).addIntentFilterForActivity(main, launcher);
        return main;
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A window the service put on screen. */
    public static <T> T window(Class<T> type) {
        Object wm = RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    static Intent menu(int index, boolean hasIntent) {
        return new Intent(RuntimeEnvironment.getApplication(), MenuDialogActivity.class)
                .putExtra("index", index).putExtra("hasIntent", hasIntent);
    }

    /** Opens the tile menu on a slot and picks the menu row whose action is {@code actionType}. */
    static Intent pickFromMenu(Intent menuIntent, int titleRes) {
        MenuDialogActivity menu = Robolectric.buildActivity(MenuDialogActivity.class, menuIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        int pos = 0;
        while (!title.equals(((MenuDialogActivity.MenuItem2) dialog.getListView().getAdapter().getItem(pos)).title)) pos++;
        Shadows.shadowOf(dialog).clickOnItem(pos);
        ShadowLooper.idleMainLooper();
        assertTrue(menu.isFinishing());
        return Shadows.shadowOf(menu).getNextStartedActivity();
    }

    static Cursor row(int index) {
        SQLiteDatabase db = new SideLauncherDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        return db.query("registered_app", null, "local_index = ?", new String[] {String.valueOf(index)}, null, null, null);
    }

    @Test
    public void appAddedFromTileMenuIsStoredAndShownOnTheTiles() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent add = pickFromMenu(menu(5, false), com.lansator.litesub.R.string.sidelauncher_group_applications);
        assertEquals(ApplicationDialogActivity.class.getName(), add.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ApplicationDialogActivity> dialog =
                Robolectric.buildActivity(ApplicationDialogActivity.class, add).setup();
        ShadowLooper.idleMainLooper();
        clickRow(0);
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop().destroy();

        Cursor c = row(5);
        assertTrue(c.moveToFirst());
        assertEquals("Mail", c.getString(c.getColumnIndex("app_name")));
        assertTrue(c.getString(c.getColumnIndex("intent")).contains("component=com.example.mail/.Main"));
        assertEquals(0, c.getInt(c.getColumnIndex("item_type")));
        assertNotNull(c.getBlob(c.getColumnIndex("icon")));
        c.close();

        // Closing the dialog reopens the tiles; the service lays them out from registered_app.
        Intent reopen = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("start_tile", reopen.getAction());
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
        Robolectric.buildService(com.lansator.litesub.controller.MainService.class, reopen).create().startCommand(0, 1);
        ItemLauncherView tiles = window(ItemLauncherView.class);
        assertEquals("Mail", tiles.getItemView().getItemAt(5).getLabel());
        assertEquals(mail, tiles.getItemView().getItemAt(5).getIntent().getComponent());
    }

    /** Picks row {@code pos} of the action list for slot {@code index}; returns the stored row. */
    static Cursor addAction(int index, int pos) {
        org.robolectric.android.controller.ActivityController<AddActionDialogActivity> add =
                Robolectric.buildActivity(AddActionDialogActivity.class, new Intent().putExtra("index", index)).setup();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pos);
        ShadowLooper.idleMainLooper();
        add.pause();
        Cursor c = row(index);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void addActionStoresTogglesAsSwitchItemsAndServiceActionsWithoutConfirmation() {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("black_filter_enabled", true).putInt("black_filter_ratio", 120).commit();
        Cursor wifi = addAction(20, 9);
        assertEquals(app.getString(com.lansator.litesub.R.string.app_name_wifi_change), wifi.getString(wifi.getColumnIndex("app_name")));
        assertTrue(wifi.getString(wifi.getColumnIndex("intent")).contains("component=com.lansator.litesub/.sidelauncher.WiFiModeChangeActivity"));
        assertEquals(1, wifi.getInt(wifi.getColumnIndex("item_type")));
        wifi.close();
        Cursor bar = addAction(21, 4);
        assertTrue(bar.getString(bar.getColumnIndex("intent")).contains("action=show_notification_bar;"));
        assertEquals(-1, bar.getInt(bar.getColumnIndex("item_type")));
        bar.close();
        // Adding them leaves the running black filter as it was.
        assertTrue(prefs.getBoolean("black_filter_enabled", false));
        assertEquals(120, prefs.getInt("black_filter_ratio", 0));
        Intent started;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            assertFalse(String.valueOf(started.getAction()).endsWith("stop_black_filter"));
        }
    }

    @Test
    public void brightnessItemRecolorsTheShownFilterInItsOverlayWindow() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("service_start", true).putBoolean("black_filter_enabled", true).commit();
        Robolectric.buildService(com.lansator.litesub.controller.MainService.class,
                new Intent("com.lansator.litesub.controller.MainService.start_service")).create().startCommand(0, 1);
        View filter = com.lansator.litesub.controller.MainService.blackFilterView;
        try {
            Robolectric.buildActivity(AddActionDialogActivity.class, new Intent().putExtra("index", 22)).setup();
            Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(14);
            ShadowLooper.idleMainLooper();
            View sheet = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            ((android.widget.RadioButton) sheet.findViewById(com.lansator.litesub.R.id.radioButtonBrightnessConfSpec)).setChecked(true);
            ((android.widget.CheckBox) sheet.findViewById(com.lansator.litesub.R.id.checkBoxBlackFilterConf)).setChecked(true);
            sheet.findViewById(com.lansator.litesub.R.id.buttonBlackFilterColor).performClick();
            ShadowLooper.idleMainLooper();
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    ((android.view.WindowManager.LayoutParams) filter.getLayoutParams()).type);
        } finally {
            com.lansator.litesub.controller.MainService.blackFilterView = null;
        }
    }

    @Test
    public void pickedWidgetIsStoredAndItsSheetHostsItUntilATileMenuOpens() throws Exception {
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new ComponentName(app, "x.Clock");
        info.label = "Clock";
        info.initialLayout = com.lansator.litesub.R.layout.add_list_item;
        Shadows.shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).addBoundWidget(42, info);
        Intent add = pickFromMenu(menu(11, false), com.lansator.litesub.R.string.sidelauncher_group_widgets);
        Activity dialog = Robolectric.buildActivity(AppWidgetDialogActivity.class, add).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        Shadows.shadowOf(dialog).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 42));
        assertTrue(dialog.isFinishing());

        Cursor c = row(11);
        assertTrue(c.moveToFirst());
        assertEquals("Clock", c.getString(c.getColumnIndex("app_name")));
        Intent sheet = Intent.parseUri(c.getString(c.getColumnIndex("intent")), 0);
        c.close();
        assertEquals(42, sheet.getIntExtra("widget_id", -1));
        Activity host = Robolectric.buildActivity(AppWidgetSheetActivity.class, sheet.putExtra("lansator_local_index", 11)).setup().get();
        assertFalse(host.isFinishing());
        assertTrue(((WidgetViewLayout) host.findViewById(com.lansator.litesub.R.id.widgetLayout)).hasWidget());
        // Opening a tile menu closes the sheet.
        Robolectric.buildActivity(MenuDialogActivity.class, menu(12, false)).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(host.isFinishing());
    }

    @Test
    public void taskListShowsRecentAppsAndStartsTheTappedOne() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.PACKAGE_USAGE_STATS);
        Shadows.shadowOf((android.app.usage.UsageStatsManager) app.getSystemService(android.content.Context.USAGE_STATS_SERVICE))
                .addEvent(org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder.buildEvent()
                        .setPackage("com.example.mail").setClass("com.example.mail.Main")
                        .setTimeStamp(System.currentTimeMillis() - 1000)
                        .setEventType(android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND).build());

        Activity tasks = Robolectric.buildActivity(CurrentTasksListDialogActivity.class, new Intent()).setup().get();
        clickRow(0);
        Intent started = Shadows.shadowOf(tasks).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
        assertTrue(tasks.isFinishing());
    }

    /** A stored app in slot {@code index}, as the add dialogs write it. */
    static void seedApp(int index) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("local_index", index);
        v.put("app_name", "Mail");
        v.put("intent", new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Main").toUri(0));
        v.put("item_type", 0);
        v.put("visible_type", 0);
        SideLauncherDbHelper helper = new SideLauncherDbHelper(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase().insert("registered_app", null, v);
        helper.close();
    }

    @Test
    public void titleChangeFromTileMenuRenamesTheSlot() {
        seedApp(6);
        Intent rename = pickFromMenu(menu(6, true), com.lansator.litesub.R.string.app_name_change_title);
        TitleChangeDialogActivity activity = Robolectric.buildActivity(TitleChangeDialogActivity.class, rename).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("Post");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        Cursor c = row(6);
        assertTrue(c.moveToFirst());
        assertEquals("Post", c.getString(c.getColumnIndex("app_name")));
        c.close();
    }

    /** The device's media store as far as the pickers use it: insert a file path, read it back. */
    public static class Media extends android.content.ContentProvider {
        static String data;
        @Override public boolean onCreate() { return true; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
            data = v.getAsString(android.provider.MediaStore.Images.Media.DATA);
            return android.net.Uri.withAppendedPath(uri, "1");
        }
        @Override public Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(p);
            c.addRow(new Object[] {data});
            return c;
        }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 1; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(android.net.Uri u) { return null; }
    }

    @Test
    public void iconChangeStoresTheIconPickedFromAnApp() {
        seedApp(8);
        installApp("com.example.cam", "Camera");
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent change = pickFromMenu(menu(8, true), com.lansator.litesub.R.string.app_name_change_icon);
        IconChangeDialogActivity activity = Robolectric.buildActivity(IconChangeDialogActivity.class, change).setup().get();
        clickRow(2);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.lansator.litesub.settings.ApplicationIconPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(com.lansator.litesub.settings.ApplicationIconPickerActivity.class, pick.intent).setup().get();
        ShadowLooper.idleMainLooper();
        AbsListView grid = find(picker.getWindow().getDecorView(), AbsListView.class);
        grid.performItemClick(null, 1, 1); // 0 is the built-in "Dan-pei" image
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());

        Cursor c = row(8);
        assertTrue(c.moveToFirst());
        byte[] png = c.getBlob(c.getColumnIndex("icon"));
        assertEquals(android.graphics.Color.RED, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(10, 10));
        c.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appImagePickerShowsTheListAnUpdateRebuilt() {
        installApp("com.example.cam", "Camera");
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity picker = Robolectric.buildActivity(com.lansator.litesub.settings.ApplicationExtractImagePickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        int shown = find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class).getAdapter().getCount();

        installApp("com.example.mail", "Mail");
        Shadows.shadowOf(picker).clickMenuItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class).getAdapter().getCount());
    }

    @Test
    public void shortcutMadeByAnAppIsStoredInTheSlot() {
        Activity dialog = Robolectric.buildActivity(ShortCutDialogActivity.class, new Intent().putExtra("index", 13)).setup().get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        String title = app.getString(com.lansator.litesub.R.string.launcher_quick_settings_shortcut_title);
        int pos = 0;
        while (!title.equals(((android.widget.TextView) picker.getListView().getAdapter().getView(pos, null, picker.getListView())
                .findViewById(com.lansator.litesub.R.id.add_list_textview_main)).getText().toString())) pos++;
        Shadows.shadowOf(picker).clickOnItem(pos);
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = Shadows.shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, ask.intent.getAction());
        Activity maker = Robolectric.buildActivity(com.lansator.litesub.settings.QuickSettingsStartShortcutActivity.class, ask.intent).setup().get();
        Shadows.shadowOf(dialog).receiveResult(ask.intent, Activity.RESULT_OK, Shadows.shadowOf(maker).getResultIntent());

        Cursor c = row(13);
        assertTrue(c.moveToFirst());
        assertEquals(title, c.getString(c.getColumnIndex("app_name")));
        assertTrue(c.getString(c.getColumnIndex("intent")).contains("component=com.lansator.litesub/.settings.QuickSettingsActivity"));
        c.close();
    }

    @Test
    public void shortcutDialogListsACapturedShortcutAndDeletesIt() {
        ShortcutDatabase db = new ShortcutDatabase(app).open();
        db.insertShortcut("Call Bob", null, new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:1")));
        db.close();

        Robolectric.buildActivity(ShortCutDialogActivity.class, new Intent().putExtra("index", 9)).setup();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int last = picker.getListView().getAdapter().getCount() - 1;
        View rowView = picker.getListView().getAdapter().getView(last, null, picker.getListView());
        assertEquals("Call Bob", ((android.widget.TextView) rowView.findViewById(com.lansator.litesub.R.id.add_list_textview_main)).getText().toString());
        Shadows.shadowOf(picker).clickOnItem(last);
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);

        Cursor c = new ShortcutDatabase(app).open().queryAll();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void resetFromTileMenuDeletesTheSlot() {
        seedApp(7);
        pickFromMenu(menu(7, true), com.lansator.litesub.R.string.app_name_reset);
        Cursor c = row(7);
        assertFalse(c.moveToFirst());
        c.close();
    }

    @Test
    public void aTileMovedOntoAFullPageTakesThatPagesFarthestGap() {
        SideLauncherMenu menu = new SideLauncherMenu(app);
        menu.setColumns(2);
        menu.setRows(2);
        java.util.ArrayList<SidebarItem> items = new java.util.ArrayList<>();
        for (String label : new String[] { "A", "B", "C", "D", "E", "F", "G", null, "H", "I", "J", "K" }) {
            SidebarItem item = new SidebarItem();
            if (label != null) item.configure(app, label, null, null, false, 0, false, 0, 0, 0, 0);
            items.add(item);
        }
        menu.setItems(items);
        menu.layout(((android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay(), 1);
        menu.setCurrentPage(1);
        menu.moveItem(0, 0);
        assertFalse(items.get(0).isLoaded());
        assertEquals("A", menu.getItemAt(0).getLabel());
        assertEquals("G", menu.getItemAt(3).getLabel());
        assertEquals("H", items.get(8).getLabel());
    }
}
