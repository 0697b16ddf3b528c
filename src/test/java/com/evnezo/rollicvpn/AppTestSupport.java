package com.evnezo.rollicvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ads.InterstitialAdManager;
import app.ads.NativeBannerManager;
import app.ads2.AdController;
import app.state.AppConfig;
import app.vpn.core.ActivityStack;
import core.base.app.ReferrerHelper;

/** The host's part for the tests: a fresh process state, activities opened and followed, closed after. */
final class AppTestSupport {
    static final List<ActivityController<?>> controllers = new ArrayList<>();

    /** What a new process would have: the singletons, the event bus and the service's statics. */
    static void reset() throws Exception {
        AppConfig.instance = null;
        AdController.instance = null;
        NativeBannerManager.instance = null;
        InterstitialAdManager.instance = null;
        ReferrerHelper.instance = null;
        ActivityStack.activityStack.clear();
        CoolVpnService.service = null;
        CoolVpnService.running = false;
        CoolVpnService.configUrl = null;
        CoolVpnService.contexts.clear();
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(FirebaseRemoteConfig.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** MainActivity from the launcher intent, as the launcher starts the app. */
    static MainActivity startApp() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(MainActivity.class, launcher);
    }

    /** Opens the activity the app started last-but-pending, or gives null when it started none. */
    static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The controller of the activity opened last. */
    static ActivityController<?> last() {
        return controllers.get(controllers.size() - 1);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stops and destroys what the test opened, so no panel timer runs on into the next test. */
    static void closeAll() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        controllers.clear();
    }

    static <T extends Activity> T show(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Bounded poll for what a java.util.Timer or worker thread does. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        return done.getAsBoolean();
    }
}
