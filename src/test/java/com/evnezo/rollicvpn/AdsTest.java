/*
 * Checks under Robolectric how panels take native banners from NativeBannerManager's shared pool
 * and replace them, how the disconnect dialog shows and frees one, and how InterstitialAdManager's
 * list shrinks on launch and resume. Each test runs after reset() and startApp(), and closeAll()
 * ends its activities. Each panel's refresh counter and current holder are public fields reached
 * by reflection under the names in PANELS, so renaming them breaks these tests.
 */
package com.evnezo.rollicvpn;

import static com.evnezo.rollicvpn.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnezo.rollicvpn.ui.*;
import com.facebook.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.*;
import app.config.ConfigEntry;
import app.config.ConfigFlag;
import app.state.AdUtils;
import app.state.AppConfig;

/** Native banners in the panels and the dialog, and interstitials on launch and resume. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() throws Exception {
        reset();
        startApp();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Each row holds the panel class, the id of its ad container, the name of its public int
     * refresh counter and the name of the field holding its current NativeBannerHolder.
     */
    private static final Object[][] PANELS = {
            {EvnezoMainPanelActivity.class, R.id.main_native_ad_container, "adCounter", "mainNativeAd"},
            {EvnezoSelectVpnPanelActivity.class, R.id.fb_native_ad_container, "adRetryCounter", "nativeAd"},
            {EvnezoConnectSuccPanelActivity.class, R.id.native_banner_ad_container, "counter", "nativeAd"},
            {DisVPNUIActivity.class, R.id.dis_vpn_ui_panel_native_ad_container, "refreshCounter", "nativeAd"},
            {EvnezoAccountPanelActivity.class, R.id.account_panel_native_ad_container, "refreshCounter", "nativeAd"},
            {EvnezoLocationPanelActivity.class, R.id.location_native_banner_ad_container, "counter", "nativeAd"}};

    @Test
    public void panelsShowABannerAndTheirTimerReplacesIt() throws Exception {
        List<NativeBannerHolder> pool = NativeBannerManager.getInstance().available;
        for (Object[] row : PANELS) {
            int before = pool.size();
            Activity panel = show(((Class<?>) row[0]).asSubclass(Activity.class));
            ViewGroup box = panel.findViewById((Integer) row[1]);
            Field counter = panel.getClass().getField((String) row[2]), ad = panel.getClass().getField((String) row[3]);
            NativeBannerHolder shown = (NativeBannerHolder) ad.get(panel);
            // Showing a panel takes exactly one holder out of the pool, and its view becomes the
            // container's only child.
            assertEquals(before - 1, pool.size());
            assertEquals(1, box.getChildCount());
            assertSame(shown.adView, box.getChildAt(0));
            assertEquals("Sponsored", title(shown));

            // the timer posts its app.ui task once the counter has reached 10
            for (int i = 0; i < 60 && ad.get(panel) == shown; i++) {
                if (counter.getInt(panel) < 10) counter.setInt(panel, 10);
                Thread.sleep(50);
                idle(0);
            }
            NativeBannerHolder fresh = (NativeBannerHolder) ad.get(panel);
            assertNotSame(row[0].toString(), shown, fresh);
            assertTrue(shown.ad.isAdInvalidated());
            assertSame(fresh.adView, box.getChildAt(0));
            // After the swap the pool is back at the size it had after the first banner, and the
            // old holder's ad is invalidated.
            assertEquals(before - 1, pool.size());
        }
    }

    @Test
    public void panelsThatComeBackShowAnAdAndGetEventsAgain() throws Exception {
        // Shown with connectState 0, then stopped: the holder field must be null, and after a
        // restart with state 1 a new holder must be bound.
        AppConfig.getInstance().connectState = 0;
        for (Object[] row : PANELS) {
            Activity panel = show(((Class<?>) row[0]).asSubclass(Activity.class));
            Field ad = panel.getClass().getField((String) row[3]);
            last().pause().stop();
            assertNull(ad.get(panel));
            AppConfig.getInstance().connectState = 1;
            last().restart().resume();
            NativeBannerHolder shown = (NativeBannerHolder) ad.get(panel);
            assertNotNull(row[0].toString(), shown);
            idle(0);
            assertSame(shown.adView, ((ViewGroup) panel.findViewById((Integer) row[1])).getChildAt(0));
            // the main panel shows the connection made while it was away, the success panel speeds
            EventBus.getDefault().post(new ConfigEntry(0, "5", null));
            if (panel instanceof EvnezoMainPanelActivity) {
                assertEquals("Connect", text(panel, R.id.connect_status_txt));
                // ConfigFlag(false) switches the main panel's status back to NoConnect.
                EventBus.getDefault().post(new ConfigFlag(false));
                assertEquals("NoConnect", text(panel, R.id.connect_status_txt));
            }
            if (panel instanceof EvnezoConnectSuccPanelActivity) assertEquals("5 bit/s", text(panel, R.id.cloud_first_text));
        }
    }

    @Test
    public void showAdTakesThePolledHolderAndBindsItOnTheUiThread() throws Exception {
        NativeBannerManager manager = NativeBannerManager.getInstance();
        DisVPNUIActivity panel = show(DisVPNUIActivity.class);
        ViewGroup box = panel.findViewById(R.id.dis_vpn_ui_panel_native_ad_container);
        View oldView = box.getChildAt(0);
        NativeBannerHolder polled = manager.pollAvailable();
        // pollAvailable returns the same holder twice, so it doesn't remove it; the removal
        // happens in loadNativeAd, as checked below.
        assertSame(polled, manager.pollAvailable());

        // Calls loadNativeAd off the main thread, as the panel's timer does: the holder is taken
        // at once, but the view swap and the title binding wait for the main looper, so the old
        // view and the title "Ad" remain until idle(0).
        Thread timerLike = new Thread(panel::loadNativeAd);
        timerLike.start();
        timerLike.join();
        assertSame(polled, panel.nativeAd);
        assertFalse(manager.available.contains(polled));
        assertSame(oldView, box.getChildAt(0));
        assertEquals("Ad", title(polled));

        idle(0);
        assertSame(polled.adView, box.getChildAt(0));
        assertEquals("Sponsored", title(polled));
        List<View> clickable = AdUtils.collectViews(polled.adView, false);
        // Binding registers click listeners on exactly the two views that AdUtils.collectViews
        // returns.
        assertEquals(2, clickable.size());
        for (View view : clickable) assertTrue(view.hasOnClickListeners());
    }

    @Test
    public void interstitialsShowOnLaunchWithIsShowAndOnEveryOtherResume() {
        List<InterstitialAd> ads = InterstitialAdManager.getInstance().ads;
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), EvnezoSettingPanelActivity.class).putExtra("isShow", true);
        open(EvnezoSettingPanelActivity.class, launch);
        // A launch with the isShow extra leaves 9 interstitials in the list.
        assertEquals(9, ads.size());
        // Four pause/resume rounds give 9, 8, 8, 7: the second and fourth resumes each take one
        // ad, the first and third take none.
        for (int expected : new int[] {9, 8, 8, 7}) {
            last().pause().resume();
            assertEquals(expected, ads.size());
        }
        // a used-up ad is dropped before one is picked
        ads.get(0).destroy();
        open(EvnezoSettingPanelActivity.class, launch);
        assertEquals(5, ads.size());
        // Showing the panel without the isShow extra takes no ad, and once interstitialEnabled is
        // false even a launch takes none.
        show(EvnezoSettingPanelActivity.class);
        assertEquals(5, ads.size());
        AppConfig.getInstance().interstitialEnabled = false;
        open(EvnezoSettingPanelActivity.class, launch);
        assertEquals(5, ads.size());
    }

    @Test
    public void disconnectDialogShowsAnAdThatCancelFrees() {
        AppConfig.getInstance().connectState = 1;
        EvnezoMainPanelActivity main = show(EvnezoMainPanelActivity.class);
        // With connectState 1 the connect button opens the disconnect dialog, whose banner is held
        // in disconnectNativeAd.
        click(main, R.id.btn_connect);
        assertTrue(main.disconnectDialog.isShowing());
        NativeBannerHolder ad = main.disconnectNativeAd;
        assertSame(ad.adView, ((ViewGroup) main.dialogLayout.findViewById(R.id.btn_disconnect_native_layout)).getChildAt(0));
        main.dialogLayout.findViewById(R.id.btn_disconnect_cancel).performClick();
        idle(0);
        assertFalse(main.disconnectDialog.isShowing());
        assertNull(main.disconnectNativeAd);
        assertTrue(ad.ad.isAdInvalidated());
        // Cancel closes the dialog, frees and invalidates its banner, and leaves the connection
        // state at 1.
        assertEquals(1, AppConfig.getInstance().connectState);
    }

    private static String title(NativeBannerHolder holder) {
        return ((TextView) holder.adView.findViewById(R.id.native_ad_title)).getText().toString();
    }
}
