/*
 * Walks the app's startup chain under Robolectric, beginning with the launcher intent. It builds
 * each started activity, runs three seconds of main-looper work, sleeps half a second, runs the
 * looper again, then prints the visible texts and any showing alert's message. The next intent the
 * application started drives the following round, and the loop ends when a screen starts nothing.
 */
package com.evnezo.rollicvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, with Robolectric as the host: MyApplication, then MainActivity from its launcher
 * intent; every activity it starts is followed, and each screen is printed with its texts.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // setup() takes the activity through create, start, resume and visible before the
            // looper is advanced.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The sleep gives background threads time to post results, and the following idle runs
            // them.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder texts = new StringBuilder();
            collect(activity.getWindow().getDecorView(), texts);
            System.out.println("Screen " + activity.getClass().getSimpleName() + ":" + texts);
            // The latest dialog may belong to an earlier screen, so its message is printed only
            // while it is still showing.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden views end the walk for their whole subtree; visible ones are visited depth first
        // in child order, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
