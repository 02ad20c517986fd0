/*
 * Seeds true paid flags, starts PurchaseActivity, and checks that the screen shows nothing owned
 * and resets both flags to false. A buy click must then show the not-supported toast and leave
 * every paid flag unset.
 */
package com.lansator.litesub.billing3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.lansator.litesub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen over the billing stand-in, which owns nothing and sells nothing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Test
    public void showsNotPaidAndClearsAStalePaidFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the activity sees the flags when it starts.
        prefs.edit().putBoolean("paid_item_remove_ad", true).putBoolean("need_to_initialize_purchase_db", true).commit();

        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertEquals("", ((TextView) activity.findViewById(R.id.item_quantity)).getText().toString());
        Button buy = (Button) activity.findViewById(R.id.buy_button);
        assertTrue(buy.isEnabled());
        // The default passed is true, so false here proves the activity stored false rather than
        // merely leaving the key out.
        assertFalse(prefs.getBoolean("paid_item_remove_ad", true));
        assertFalse(prefs.getBoolean("need_to_initialize_purchase_db", true));

        buy.performClick();
        // ShadowToast records the last toast shown, which lets the message be compared with the
        // string resource.
        assertEquals(activity.getString(R.string.billing_not_supported_message), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("paid_item_remove_ad", true));
        // With a false default this only proves the flag was never set to true.
        assertFalse(prefs.getBoolean("remove_ad", false));
    }
}
