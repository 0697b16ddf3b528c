package app.vpn.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the activity that is in the foreground now.
 */
public class ActivityTracker {
    public static final ActivityTracker holder = new ActivityTracker();
    public WeakReference<Activity> activityRef;
}
