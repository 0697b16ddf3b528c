package app.vpn.core;

import android.app.Activity;

import java.util.Stack;

/**
 * The panels the app has open, newest on top.
 */
public class ActivityStack {
    public static ActivityStack instance;
    public static final Stack<Activity> activityStack = new Stack<>();

    public static ActivityStack getInstance() {
        if (instance == null)
            instance = new ActivityStack();
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Takes the activity off the stack and finishes it.
     */
    public void finishActivity(Activity activity) {
        activityStack.remove(activity);
        activity.finish();
    }
}
