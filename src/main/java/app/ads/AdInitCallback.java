/*
 * Writes the ad SDK's start-up outcome, whether it succeeded and its message, to the debug log
 * under the class's simple name; the context passed in is not kept.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

/**
 * Logs how the ad SDK's start-up ended.
 */
public class AdInitCallback implements AudienceNetworkAds.InitListener {
    public AdInitCallback(Context context) {
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Log.d(AdInitCallback.class.getSimpleName(), result.isSuccess() + " " + result.getMessage());
    }
}
