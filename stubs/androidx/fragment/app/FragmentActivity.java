// Stand-in for androidx.fragment (an AAR this Maven build cannot link): a platform Activity whose
// support fragment manager is the platform one.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
