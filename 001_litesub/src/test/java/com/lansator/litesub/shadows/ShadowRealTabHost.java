/*
 * Host shim, not part of the app: Robolectric's legacy ShadowTabHost, ShadowTabSpec,
 * ShadowTabActivity and ShadowActivityGroup stand in for the framework's tab classes (they keep
 * the tabs in a list, fill no TabWidget and start no tab activity). These empty shadows take
 * their place, so the framework's own TabHost, TabSpec, TabActivity and ActivityGroup code runs,
 * as on a phone.
 */
package com.lansator.litesub.shadows;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class ShadowRealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class ShadowRealTabActivity extends ShadowRealActivityGroup {
    }
}
