// Stand-in for Meta Audience Network (an ad service, not rebuilt here): SDK settings.
package com.facebook.ads;

import android.content.Context;

public final class AdSettings {
    public static boolean debuggerOn;

    public static void turnOnSDKDebugger(Context context) {
        debuggerOn = true;
    }
}
