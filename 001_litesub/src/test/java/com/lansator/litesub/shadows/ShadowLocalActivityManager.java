/*
 * Host shim, not part of the app: a phone's LocalActivityManager starts an ActivityGroup's child
 * activities (a TabActivity's tabs) through ActivityThread, which Robolectric does not run. This
 * shadow starts each child with Robolectric's ActivityController instead, with the group as its
 * parent (Activity.getParent()), and passes the group's resume/pause/stop/destroy on to the
 * children as the framework class does.
 */
package com.lansator.litesub.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    /**
     * Children keyed by id, in first-start order, which is the order dispatchDestroy destroys them
     * in; an entry leaves only through destroyActivity or dispatchDestroy.
     */
    private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
    /**
     * Ids already taken through start and postCreate since the last dispatchStop, so resume runs
     * those steps only once per start period.
     */
    private final Set<String> started = new HashSet<>();
    private Activity parent;
    /**
     * Id last passed to startActivity; null before that, which the lookups below read as no
     * current child.
     */
    private String currentId;
    /**
     * While false, a newly started child is only created and waits for dispatchResume to start and
     * resume it.
     */
    private boolean resumed;

    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
        this.parent = parent;
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // A known id reuses its child and ignores the new intent, keeping that tab's activity
        // state.
        ActivityController<? extends Activity> child = children.get(id);
        if (child == null) {
            try {
                // The intent needs an explicit component whose class, loaded through the group's
                // class loader, must extend Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName(), true,
                        parent.getClassLoader()).asSubclass(Activity.class);
                child = Robolectric.buildActivity(cls, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unable to find " + intent.getComponent(), e);
            }
            child.create();
            // Robolectric attaches the activity without a parent.
            ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
            // The shadow keeps its own parent reference as well, so it is set to the group too.
            Shadows.shadowOf(child.get()).setParent(parent);
            children.put(id, child);
        }
        ActivityController<? extends Activity> current = children.get(currentId);
        // Switching ids while resumed pauses the old child first, so only one child is resumed;
        // reselecting the current id pauses nothing.
        if (resumed && current != null && current != child) {
            current.pause();
        }
        currentId = id;
        if (resumed) {
            resume(id);
        }
        return child.get().getWindow();
    }

    private void resume(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        // Set.add is true only for a new id, so later calls in the same start period just resume
        // the child.
        if (started.add(id)) {
            child.start().postCreate(null);
        }
        child.resume();
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected Bundle saveInstanceState() {
        return null;
    }

    @Implementation
    protected Activity getCurrentActivity() {
        ActivityController<? extends Activity> current = children.get(currentId);
        return current == null ? null : current.get();
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        return child == null ? null : child.get();
    }

    @Implementation
    protected void dispatchResume() {
        resumed = true;
        if (children.containsKey(currentId)) {
            resume(currentId);
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        ActivityController<? extends Activity> current = children.get(currentId);
        // The flag guard keeps a repeated dispatchPause from pausing a child that is already
        // paused.
        if (resumed && current != null) {
            current.pause();
        }
        resumed = false;
    }

    @Implementation
    protected void dispatchStop() {
        // All children started since the last stop are stopped, not just the current one, and
        // clearing the set makes the next resume start them again.
        for (String id : started) {
            children.get(id).stop();
        }
        started.clear();
    }

    @Implementation
    protected Window destroyActivity(String id, boolean finish) {
        ActivityController<? extends Activity> child = children.remove(id);
        started.remove(id);
        // An unknown id destroys nothing and returns null.
        if (child == null) {
            return null;
        }
        child.destroy();
        return child.get().getWindow();
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        for (ActivityController<? extends Activity> child : children.values()) {
            child.destroy();
        }
        children.clear();
    }
}
