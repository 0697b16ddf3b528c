/*
 * Drives the app's screens under Robolectric from startup through each panel, checking which
 * activity each one starts next through the shadow application's queue of started activities.
 * AppTestSupport's helpers build, track and close the activity controllers, and the private
 * helpers here set the store as installer and check intents. Remote config comes from the file
 * named by the remoteconfig.file property. A region lookup is served by a local HttpServer, which
 * the test reaches by setting http.proxyPort.
 */
package com.evnezo.rollicvpn;

import static com.evnezo.rollicvpn.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.evnezo.rollicvpn.ui.*;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import app.ads.InterstitialAdManager;
import app.ads.NativeBannerManager;
import app.config.ConfigEntry;
import app.state.AppConfig;
import core.base.app.ReferrerHelper;

/** The app's screens as a user meets them, from MainActivity on. Ads are in AdsTest. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        closeAll();
        // Clearing the property keeps a later test's startApp from reading this test's temp file.
        System.clearProperty("remoteconfig.file");
    }

    @Test
    public void startLoadsConfigFetchesRemoteFillsPoolsAndOpensLoading() throws Exception {
        File rc = File.createTempFile("remote", ".properties");
        rc.deleteOnExit();
        // The file holds only the usVpn key, which the assertions below expect to reach
        // serverUrl1.
        Files.writeString(rc.toPath(), "usVpn=ss://rc4-md5:pw@198.51.100.7:8388\n");
        System.setProperty("remoteconfig.file", rc.getPath());
        SharedPreferences data = app.getSharedPreferences("data", 0);
        // An updateTime of 1000 seconds after the epoch is a long-past day, so startApp resets
        // amInterstitialClickTime and amUnifiedNativeClickTime to 0 but keeps fbNativeClickTime at
        // 7 and curVpnIndex at 3.
        data.edit().putInt("updateTime", 1000).putInt("amIerstitialClickTime", 5)
                .putInt("amUnifiedNativeClickTime", 6).putInt("fbNativeClickTime", 7).putInt("curVpnIndex", 3).commit();
        startApp();
        AppConfig c = AppConfig.getInstance();
        assertEquals(0, c.amInterstitialClickTime);
        assertEquals(0, c.amUnifiedNativeClickTime);
        assertEquals(7, c.fbNativeClickTime);
        assertEquals(3, c.curVpnIndex);
        assertEquals("ss://rc4-md5:pw@198.51.100.7:8388", c.serverUrl1);
        // Startup fills both the native banner pool and the interstitial list to ten.
        assertEquals(10, NativeBannerManager.getInstance().available.size());
        assertEquals(10, InterstitialAdManager.getInstance().ads.size());
        assertOpens(EvnezoLoadingPanelActivity.class);
        // the same day keeps the counters
        data.edit().putInt("updateTime", (int) (System.currentTimeMillis() / 1000)).commit();
        startApp();
        assertEquals(5, c.amInterstitialClickTime);
        assertEquals(6, c.amUnifiedNativeClickTime);
    }

    @Test
    public void loadingFromStoreOpensTermsFirstThenMainPanel() throws Exception {
        startApp();
        // With the store as installer, the first open leads to the terms panel; once isFirstOpen
        // is false the same panel leads to the main panel with isShow true.
        fromStore();
        Activity loading = next();
        idle(2000);
        assertTrue(await(loading::isFinishing));
        assertOpens(EvnezoTramsPanelActivity.class);
        AppConfig.getInstance().isFirstOpen = false;
        Activity again = show(EvnezoLoadingPanelActivity.class);
        idle(2000);
        assertTrue(await(again::isFinishing));
        assertTrue(assertOpens(EvnezoMainPanelActivity.class).getBooleanExtra("isShow", false));
    }

    @Test
    public void loadingNotFromStoreSendsToStore() throws Exception {
        startApp();
        Activity loading = next();
        // Without the store as installer, loading shows an alert whose positive button opens the
        // store page and finishes the panel.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertOpensStore();
        assertTrue(loading.isFinishing());
    }

    @Test
    public void loadingInBlockedRegionShowsPolicyAndStays() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with the country China, so the app's region lookup, sent through the
        // proxy port set below, gets that answer.
        server.createContext("/", e -> {
            byte[] body = "{\"country\":\"China\"}".getBytes();
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            startApp();
            fromStore();
            // the region answer comes in while the panel is created, before its animation can run
            ActivityController<EvnezoLoadingPanelActivity> controller =
                    Robolectric.buildActivity(EvnezoLoadingPanelActivity.class, shadowOf(app).getNextStartedActivity()).create();
            controllers.add(controller);
            assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            Dialog policy = ShadowDialog.getLatestDialog();
            assertEquals("Policy", shadowOf(policy).getTitle().toString());
            controller.start().postCreate(null).resume().visible();
            idle(2000);
            EvnezoLoadingPanelActivity loading = controller.get();
            // After the full lifecycle the panel has no animation, no redirect timer and started
            // nothing, so it stays on the policy.
            assertNull(loading.findViewById(R.id.aty_loading_img_bg).getAnimation());
            assertNull(loading.redirectTimer);
            assertNull(shadowOf(app).getNextStartedActivity());
            // ends the worker thread that shows the dialog from its own looper
            ((Handler) ReflectionHelpers.getField(policy, "mHandler")).getLooper().quitSafely();
        } finally {
            server.stop(0);
            // Puts back loopback host and port 9 instead of clearing the properties.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "9");
        }
    }

    @Test
    public void termsContinueSavesFirstOpenAndBackCloses() {
        startApp();
        // Drops the activities startApp started, so assertOpens sees the one the terms panel
        // starts.
        shadowOf(app).clearNextStartedActivities();
        Activity terms = show(EvnezoTramsPanelActivity.class);
        click(terms, R.id.btn_trams_continue);
        assertFalse(AppConfig.getInstance().isFirstOpen);
        assertOpens(EvnezoMainPanelActivity.class);
        assertTrue(terms.isFinishing());
        last().pause().stop();
        // The preference is read only after pause and stop, by which time the first-open flag must
        // be written.
        assertFalse(app.getSharedPreferences("data", 0).getBoolean("isFirstOpen", true));
        Activity again = show(EvnezoTramsPanelActivity.class);
        click(again, R.id.btn_tram_panel_back);
        assertTrue(again.isFinishing());
        // Back finishes the terms panel without starting any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainPanelShowsServerAndConnectState() {
        startApp();
        AppConfig.getInstance().curVpnIndex = 4;
        // Rows are indexed by connectState + 1: -1 shows ON and NoConnect, 0 an empty button and
        // Connectting, 1 OFF and Connect.
        String[][] looks = {{"ON", "NoConnect"}, {"", "Connectting"}, {"OFF", "Connect"}};
        for (int state = -1; state <= 1; state++) {
            AppConfig.getInstance().connectState = state;
            Activity main = show(EvnezoMainPanelActivity.class);
            // curVpnIndex 4 shows FR with the French flag drawable in every state.
            assertEquals("FR", text(main, R.id.connect_select_name));
            assertEquals(R.drawable.img_flag_fr, shadowOf(main.findViewById(R.id.connect_select).getBackground()).getCreatedFromResId());
            assertEquals(looks[state + 1][0], text(main, R.id.btn_connect));
            assertEquals(looks[state + 1][1], text(main, R.id.connect_status_txt));
        }
    }

    @Test
    public void mainPanelButtonsOpenTheirScreens() {
        startApp();
        AppConfig.getInstance().connectState = 1;
        // Buttons and screens pair up by position, and each click must finish the main panel.
        int[] buttons = {R.id.setting_btn, R.id.main_vip_btn, R.id.main_location_btn, R.id.openvpn_select_btn, R.id.main_openvpn_btn};
        Class<?>[] screens = {EvnezoSettingPanelActivity.class, EvnezoOpenVipPanelActivity.class,
                EvnezoLocationPanelActivity.class, EvnezoSelectVpnPanelActivity.class, EvnezoBuyVipPanelActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity main = show(EvnezoMainPanelActivity.class);
            click(main, buttons[i]);
            assertOpens(screens[i]);
            assertTrue(main.isFinishing());
        }
        // choosing a server drops an established connection
        assertEquals(-1, AppConfig.getInstance().connectState);
    }

    @Test
    public void aTapOnAButtonsWordReachesTheButton() {
        startApp();
        Activity main = show(EvnezoMainPanelActivity.class);
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        idle(0);
        shadowOf(app).clearNextStartedActivities();
        // The second child of the settings button's parent is its label; a tap there must still
        // open the settings panel.
        View word = ((ViewGroup) main.findViewById(R.id.setting_btn).getParent()).getChildAt(1);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        // The label's centre in window coordinates: a label at (10, 20) sized 60x30 gives (40,
        // 35).
        float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
        assertOpens(EvnezoSettingPanelActivity.class);
    }

    @Test
    public void connectStoresServerUrlAndAsksForVpnConsent() {
        MainActivity mainActivity = startApp();
        AppConfig c = AppConfig.getInstance();
        c.curVpnIndex = 3;
        click(show(EvnezoMainPanelActivity.class), R.id.btn_connect);
        assertEquals(c.serverUrl3, app.getSharedPreferences("shadowsocksProxyUrl", 0).getString("CONFIG_URL_KEY", null));
        assertEquals(0, c.connectState);
        // VPN consent isn't granted yet, so connect saves the URL, sets state 0 and asks for
        // consent with request code 1985, starting no service.
        assertEquals(1985, shadowOf(mainActivity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        // With a null prepare result, VpnService.prepare reports consent as given, so connect
        // starts CoolVpnService with serverUrl6.
        ShadowVpnService.setPrepareResult(null);
        c.connectState = -1;
        c.curVpnIndex = 6;
        c.serverUrl6 = "ss://aes-256-cfb:pw@203.0.113.6:6";
        click(show(EvnezoMainPanelActivity.class), R.id.btn_connect);
        assertEquals(CoolVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(c.serverUrl6, CoolVpnService.configUrl);
    }

    @Test
    public void entrySwitchAsksConsentStartsTheSavedLinkAndStops() {
        String link = "ss://aes-256-cfb:pw@127.0.0.1:8388";
        app.getSharedPreferences("shadowsocksProxyUrl", 0).edit().putString("CONFIG_URL_KEY", link).apply();
        MainActivity mainActivity = startApp();
        Switch vpn = mainActivity.findViewById(R.id.vpn_switch);
        vpn.setChecked(true);
        // Switching on without consent asks for it and starts no service.
        assertEquals(1985, shadowOf(mainActivity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        vpn.setChecked(false);
        ShadowVpnService.setPrepareResult(null);
        vpn.setChecked(true);
        assertEquals(CoolVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(link, CoolVpnService.configUrl);

        // Switching off must clear the service's running flag.
        CoolVpnService.running = true;
        vpn.setChecked(false);
        assertFalse(CoolVpnService.running);
    }

    @Test
    public void aScannedConfigIsSaved() {
        app.getSharedPreferences("shadowsocksProxyUrl", 0).edit().putString("CONFIG_URL_KEY", "ss://old").apply();
        MainActivity mainActivity = startApp();
        String scanned = "ss://aes-256-cfb:pw@127.0.0.1:8388";
        // A scan result delivered with IntentIntegrator's request code replaces the saved link.
        mainActivity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
        assertEquals(scanned, app.getSharedPreferences("shadowsocksProxyUrl", 0).getString("CONFIG_URL_KEY", ""));
    }

    @Test
    public void serverChoiceMapsButtonsToIndexesAndMainPanelShowsIt() throws Exception {
        startApp();
        int[] buttons = {R.id.openvpn_udp, R.id.wireguard, R.id.openvpn_tcp, R.id.v2ray, R.id.ikev2, R.id.shadowsocks};
        Activity select = null;
        // Index i + 1 must check buttons[i], and clicking buttons[(i + 3) % 6] sets index (i + 3)
        // % 6 + 1: for i = 0 index 1 checks openvpn_udp and clicking ikev2 sets 4. The last round,
        // i = 5, clicks openvpn_tcp and sets index 3, which the main panel shows as UK.
        for (int i = 0; i < 6; i++) {
            AppConfig.getInstance().curVpnIndex = i + 1;
            select = show(EvnezoSelectVpnPanelActivity.class);
            assertEquals(buttons[i], ((RadioGroup) select.findViewById(R.id.vpn_type)).getCheckedRadioButtonId());
            click(select, buttons[(i + 3) % 6]);
            assertEquals((i + 3) % 6 + 1, AppConfig.getInstance().curVpnIndex);
        }
        click(select, R.id.btn_vpn_panel_back);
        assertTrue(select.isFinishing());
        assertEquals("UK", text(next(), R.id.connect_select_name));
    }

    @Test
    public void successPanelShowsCountryAndSpeeds() {
        startApp();
        AppConfig.getInstance().curVpnIndex = 2;
        Activity panel = show(EvnezoConnectSuccPanelActivity.class);
        assertEquals("JP", text(panel, R.id.country_name));
        assertEquals(R.drawable.country_jp, shadowOf(panel.findViewById(R.id.country_logo).getBackground()).getCreatedFromResId());
        EventBus.getDefault().post(new ConfigEntry(0, "120", null));
        EventBus.getDefault().post(new ConfigEntry(1, null, "340"));
        // Key 0 sets the first speed from the second argument and key 1 the second speed from the
        // third; key 2 changes neither.
        EventBus.getDefault().post(new ConfigEntry(2, "x", "y"));
        idle(0);
        assertEquals("120 bit/s", text(panel, R.id.cloud_first_text));
        assertEquals("340 bit/s", text(panel, R.id.cloud_second_text));
    }

    @Test
    public void disconnectedPanelShowsDuration() {
        startApp();
        // Duration is disconnectTime minus connectTime in seconds: 40276 - 5 = 40271 = 11 h
        // (39600) + 11 min (660) + 11 s, and a negative gap, 3 - 10, shows as zero.
        assertDuration(40276, 5, "11:11:11");
        assertDuration(3, 10, "00:00:00");
    }

    private void assertDuration(int disconnectTime, int connectTime, String shown) {
        AppConfig.getInstance().disconnectTime = disconnectTime;
        AppConfig.getInstance().connectTime = connectTime;
        assertEquals("Duration:  " + shown, text(show(DisVPNUIActivity.class), R.id.dis_vpn_ui_title));
    }

    @Test
    public void otherPanelsNavigate() throws Exception {
        startApp();
        Activity settings = show(EvnezoSettingPanelActivity.class);
        // Each of these settings rows opens the store page.
        for (int row : new int[] {R.id.tv_js_blocked_content, R.id.tv_js_launch_startup, R.id.tv_js_remember_last_location,
                R.id.tv_js_sepx, R.id.tv_js_vpn_protocol, R.id.tv_js_vpn_root_mode}) {
            click(settings, row);
            assertOpensStore();
        }
        click(settings, R.id.tv_js_vip_account);
        assertTrue(settings.isFinishing());
        back(next(), R.id.account_panel_back, EvnezoSettingPanelActivity.class);
        back(show(EvnezoSettingPanelActivity.class), R.id.btn_settings_panel_back, EvnezoMainPanelActivity.class);
        back(show(EvnezoBuyVipPanelActivity.class), R.id.buy_vip_panel_back, EvnezoMainPanelActivity.class);
        back(show(EvnezoOpenVipPanelActivity.class), R.id.openvip_cancel_btn, EvnezoMainPanelActivity.class);

        EvnezoLocationPanelActivity location = show(EvnezoLocationPanelActivity.class);
        assertEquals("Map", ((TextView) location.getFragmentManager().findFragmentById(R.id.map).getView()).getText().toString());
        // The first map marker sits at latitude -34, longitude 151, and the camera target is that
        // same LatLng object.
        LatLng at = location.googleMap.markers.get(0).getPosition();
        assertEquals(-34, at.latitude, 0);
        assertEquals(151, at.longitude, 0);
        assertSame(at, location.googleMap.cameraTarget);
        back(location, R.id.location_more_bt, EvnezoMainPanelActivity.class);

        Activity nativeAd = show(EvnezoNativeAllPanelActivity.class);
        click(nativeAd, R.id.btn_native_ad_close);
        assertTrue(nativeAd.isFinishing());
    }

    @Test
    public void installReferrerIsLoggedAndReceiverTakesPackageBroadcasts() throws Exception {
        startApp();
        next();
        // Startup logs an install_referrer event under the FirebaseAnalytics tag, and the referrer
        // client is no longer ready afterwards.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("install_referrer ")));
        assertFalse(ReferrerHelper.instance.client.isReady());
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"));
        assertTrue(shadowOf(app).getReceiversForIntent(added).stream().anyMatch(r -> r instanceof InstallReferrerReceiver));
        // Robolectric registers manifest receivers by their actions only, so the broadcast names the receiver
        app.sendBroadcast(added.setClass(app, InstallReferrerReceiver.class));
        idle(0);
        // The receiver logs the broadcast's action and data joined by a colon.
        assertTrue(ShadowLog.getLogsForTag("LogMessage").stream()
                .anyMatch(l -> l.msg.equals("android.intent.action.PACKAGE_ADDED:package:x")));
    }

    private void back(Activity panel, int button, Class<?> to) {
        click(panel, button);
        assertOpens(to);
        assertTrue(panel.isFinishing());
    }

    private void fromStore() {
        // Sets the installer package name that the loading panel checks to the store's.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    private void assertOpensStore() {
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store is opened as a VIEW intent whose data host is the store's web host.
        assertEquals("play.google.com", store.getData().getHost());
    }

    private Intent assertOpens(Class<?> screen) {
        // Each call takes the next started activity off the queue, so consecutive calls check
        // starts in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
