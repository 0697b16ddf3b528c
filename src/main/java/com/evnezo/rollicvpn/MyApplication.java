/*
 * Registers activity lifecycle callbacks when the process starts and acts only on the resume
 * event: each resumed activity becomes the one that ActivityTracker.holder points at.
 */
package com.evnezo.rollicvpn;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.vpn.core.ActivityTracker;

import java.lang.ref.WeakReference;

/**
 * Only onActivityResumed has an effect.
 */
public class MyApplication extends Application {
    public final String tag = MyApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            /**
             * 记录当前处于前台的activity
             */
            @Override
            public void onActivityResumed(Activity activity) {
                // The WeakReference does not keep a finished activity from being garbage
                // collected, so readers must expect get() to return null. The last resumed
                // activity wins, and pausing does not clear it.
                ActivityTracker.holder.activityRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
