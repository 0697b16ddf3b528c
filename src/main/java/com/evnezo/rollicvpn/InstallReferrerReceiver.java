/*
 * Handles a broadcast by matching its action against the package install, added and removed
 * actions, building a log message with the intent's data for whichever one matches, and then
 * reading the intent's "referrer" string extra.
 */
package com.evnezo.rollicvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.util.log.text.LogMessage;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is the receiver of each equals call, so a null action matches no branch
        // instead of throwing.
        final String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_INSTALL.equals(action)) {
            LogMessage.builder("android.intent.action.PACKAGE_INSTALL:").append(intent.getData()).toString();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            LogMessage.builder("android.intent.action.PACKAGE_ADDED:").append(intent.getData()).toString();
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            LogMessage.builder("android.intent.action.PACKAGE_REMOVED:").append(intent.getData()).toString();
        }

        // Null when the extra is absent or is not a String.
        final String rawReferrer = intent.getStringExtra("referrer");
        if (rawReferrer == null) {}
        else {
            rawReferrer.length();
        }
    }
}
