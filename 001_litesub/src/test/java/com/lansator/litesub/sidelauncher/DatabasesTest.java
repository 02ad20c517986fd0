package com.lansator.litesub.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap icon() {
        return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void shortcutDatabaseKeepsNameIconAndIntentUntilDeleted() throws Exception {
        ShortcutDatabase db = new ShortcutDatabase(context).open();
        Intent intent = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("a.b", "a.b.C"));
        db.insertShortcut("Mail", icon(), intent);
        db.insertShortcut("No icon", null, null);

        Cursor c = db.queryAll();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Mail", c.getString(c.getColumnIndex("app_name")));
        assertEquals(intent.toUri(0), c.getString(c.getColumnIndex("intent")));
        byte[] png = c.getBlob(c.getColumnIndex("icon"));
        assertEquals(8, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        int id = c.getInt(c.getColumnIndex("_id"));
        c.moveToNext();
        assertTrue(c.isNull(c.getColumnIndex("icon")));
        c.close();

        assertTrue(db.deleteShortcut(id));
        assertFalse(db.deleteShortcut(id));
        assertTrue(db.deleteAll());
        assertFalse(db.deleteAll());
        db.close();
    }

    @Test
    public void appListDatabaseListsAppsInInsertOrderAndClears() {
        AppListDatabase db = new AppListDatabase(context).open();
        db.insertApp("One", icon(), new Intent("one"));
        db.insertApp("Two", null, new Intent("two"));
        Cursor c = db.queryApps();
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("Two", c.getString(c.getColumnIndex("app_name")));
        assertEquals(new Intent("two").toUri(0), c.getString(c.getColumnIndex("intent")));
        c.close();
        assertTrue(db.clearApps());
        c = db.queryApps();
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void appPackageDatabaseStoresPackageNames() {
        AppPackageDatabase db = new AppPackageDatabase(context).open();
        db.insertPackage("Maps", icon(), "com.example.maps");
        Cursor c = db.queryAll();
        assertTrue(c.moveToFirst());
        assertEquals("com.example.maps", c.getString(c.getColumnIndex("pkg_name")));
        assertNotNull(c.getBlob(c.getColumnIndex("icon")));
        c.close();
        assertTrue(db.deleteAll());
        assertFalse(db.deleteAll());
        db.close();
    }
}
