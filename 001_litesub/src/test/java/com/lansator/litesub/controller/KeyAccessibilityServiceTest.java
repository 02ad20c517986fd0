package com.lansator.litesub.controller;

import static org.junit.Assert.assertEquals;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts KeyAccessibilityService with the go_back and go_back2 actions and reads the global
 * actions Robolectric recorded for each instance.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyAccessibilityServiceTest {

    @Test
    public void goBackPressesBackOnceAndGoBack2Twice() {
        KeyAccessibilityService service = Robolectric.buildService(KeyAccessibilityService.class,
                new Intent("go_back")).create().startCommand(0, 1).get();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK),
                Shadows.shadowOf(service).getGlobalActionsPerformed());

        KeyAccessibilityService twice = Robolectric.buildService(KeyAccessibilityService.class,
                new Intent("go_back2")).create().startCommand(0, 1).get();
        // go_back2 presses back once at once and schedules the second press, so only one is
        // recorded before the looper runs.
        assertEquals(1, Shadows.shadowOf(twice).getGlobalActionsPerformed().size());
        // Running 200ms of posted work fires the delayed press, so its delay must be within that
        // time.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK),
                Shadows.shadowOf(twice).getGlobalActionsPerformed());
    }
}
