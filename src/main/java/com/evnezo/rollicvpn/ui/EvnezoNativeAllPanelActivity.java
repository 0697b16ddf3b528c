/*
 * Shows the activity_native layout and registers the activity with ActivityStack. Its close button
 * finishes the activity through that same stack.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.vpn.core.ActivityStack;

import com.evnezo.rollicvpn.R;

public class EvnezoNativeAllPanelActivity extends Activity {
    public final String tag = EvnezoNativeAllPanelActivity.class.getSimpleName();
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_native);
        ActivityStack.getInstance().addActivity(this);
        // Closing goes through ActivityStack rather than calling finish directly, matching the way
        // the activity was added in onCreate.
        findViewById(R.id.btn_native_ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityStack.getInstance().finishActivity(EvnezoNativeAllPanelActivity.this);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onStop() {
        super.onStop();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
}
