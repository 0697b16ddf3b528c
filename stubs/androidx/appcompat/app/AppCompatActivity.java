// Stand-in for androidx.appcompat (an AAR this Maven build cannot link): a plain platform Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
