/*
 * Static helpers for ad display and navigation. collectViews flattens a view tree, and
 * openPlayStore opens a store listing from the top activity. showInterstitialAd takes one
 * still-valid interstitial from InterstitialAdManager and shows it, reporting events through
 * AdController. The two wrappers call it when AppConfig.interstitialEnabled allows.
 */
package app.state;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import app.vpn.core.ActivityStack;
import app.ads.InterstitialAdManager;
import app.ads2.AdController;

public class AdUtils {
    public static final int mode = 0;

    /**
     * Depth-first, each view before its descendants, with duplicates skipped by a linear contains
     * check. Example: root R with children A (holding A1) and B gives [R, A, A1, B], or [A, A1, B]
     * when includeRoot is false. Recursive calls pass true, so each child stays in its own
     * sublist.
     */
    public static List<View> collectViews(View rootView, boolean includeRoot) {
        List<View> resultList = new ArrayList<>();

        if (!resultList.contains(rootView)) {
            resultList.add(rootView);
        }

        if (rootView instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) rootView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                if (!resultList.contains(childView)) {
                    resultList.add(childView);
                }

                List<View> childViews = collectViews(childView, true);

                for (View view : childViews) {

                    if (!resultList.contains(view)) {
                        resultList.add(view);
                    }
                }
            }
        }

        if (!includeRoot) {
            resultList.remove(rootView);
        }

        return resultList;
    }

    public static void openPlayStore() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.vpnclient");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ActivityStack.getInstance();
        // The intent is started from the last element of ActivityStack.activityStack.
        Activity activity = ActivityStack.activityStack.lastElement();
        activity.startActivity(intent);
    }

    public static void showInterstitialAd() {
        AdController.getInstance().logItemSelect("FB_I_Need_Show","facebook全屏或者插屏广告展示");
        InterstitialAdManager manager = InterstitialAdManager.getInstance();
        // drop ads that can no longer be shown before picking the first one
        List<InterstitialAd> invalidAds = new ArrayList<>();
        // Invalidated ads are gathered first and removed afterwards, so the list is not changed
        // while it is indexed.
        for (int i = 0; i < manager.ads.size(); i++) {
            InterstitialAd ad = manager.ads.get(i);
            if (ad.isAdInvalidated()) {
                invalidAds.add(ad);
            }
        }
        manager.ads.removeAll(invalidAds);
        InterstitialAd interstitialAd;
        if (manager.ads.size() > 0) {
            interstitialAd = manager.ads.get(0);
        } else {
            interstitialAd = null;
        }
        if(interstitialAd !=null){
            // Taking the chosen ad out of the pool means it is shown at most once; the success
            // event is reported before show() is called.
            InterstitialAdManager.getInstance().ads.remove(interstitialAd);
            AdController.getInstance().logItemSelect("FBInterstitial_Need_Show","facebook插屏广告展示");
            AdController.getInstance().logItemSelect("FBInterstitial_Show_Succ","facebook插屏广告展示成功");
            interstitialAd.show();

        }else {
            AdController.getInstance().logItemSelect("FB_I_Show_Fail","facebook全屏或者插屏广告展示失败");
        }
    }

    public static void showInterstitialOnLaunch(Activity activity) {
        Intent intent = activity.getIntent();
        // Only goes on when the launching intent carries isShow=true, which MainConnectClick sets
        // when opening DisVPNUIActivity.
        boolean isShow = intent.getBooleanExtra("isShow",false);
        if(!isShow) return;
        AdController.getInstance().logItemSelect("N_I_Need_Show","全屏或者插屏广告展示");
        if (AppConfig.getInstance().interstitialEnabled) {
            showInterstitialAd();
        }
    }

    public static void showInterstitialOnResume(Activity activity) {
        // Unlike the launch variant, this checks no intent flag.
        AdController.getInstance().logItemSelect("N_I_Need_Show","全屏或者插屏广告展示");

        if (AppConfig.getInstance().interstitialEnabled) {
            showInterstitialAd();
        }
    }
}
