/*
 * Lets other components trigger the system Back action by starting this accessibility service with
 * an intent action: "go_back" presses Back once and "go_back2" presses it twice. The accessibility
 * event callbacks do nothing.
 */
package com.lansator.litesub.controller;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

public class KeyAccessibilityService extends AccessibilityService {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId) {
        // performGlobalAction exists only from API 16, so older devices ignore the request.
        if (Build.VERSION.SDK_INT >= 16){
            if (_intent != null){
                String action = _intent.getAction();
                if (action != null) {
                    if (action.compareTo("go_back") == 0) {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    } else if (action.compareTo("go_back2") == 0) {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        // The second Back is posted 200 ms later on this thread's looper instead
                        // of being sent at once.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performGlobalAction(GLOBAL_ACTION_BACK);
                            }
                        }, 200);
                    }
                }
            }
        }
        // Null or unknown actions reach this line without any Back being performed.
        return super.onStartCommand(_intent, _flags, _startId);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
