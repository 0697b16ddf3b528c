package app.ads;

import android.app.Activity;
import android.widget.TextView;

import com.evnezo.rollicvpn.R;

import java.util.ArrayList;
import java.util.List;

import app.state.AdUtils;

/**
 * The pool of loaded native banners that the panels show. Panels call from their timer threads too.
 */
public class NativeBannerManager {
    public static NativeBannerManager instance;
    public NativeBannerLoader bannerLoader1;
    public NativeBannerLoader bannerLoader2;
    public final List<NativeBannerHolder> available = new ArrayList<>();

    public static synchronized NativeBannerManager getInstance() {
        if (instance == null)
            instance = new NativeBannerManager();
        return instance;
    }

    public synchronized void addAvailable(NativeBannerHolder holder) {
        available.add(holder);
    }

    /**
     * The first available holder, the same one on every call until showAd takes it; null when the
     * pool is empty.
     */
    public synchronized NativeBannerHolder pollAvailable() {
        return available.isEmpty() ? null : available.get(0);
    }

    /**
     * Takes the holder out of the pool, then on the UI thread binds the ad's text into adView, puts
     * adView into adLayout and makes its views the ad's clickable views.
     */
    public void showAd(Activity activity, final NativeBannerHolder holder) {
        synchronized (this) {
            available.remove(holder);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) holder.adView.findViewById(R.id.native_ad_title)).setText(holder.ad.getAdvertiserName());
                ((TextView) holder.adView.findViewById(R.id.native_ad_call_to_action)).setText(holder.ad.getAdCallToAction());
                holder.adLayout.removeAllViews();
                holder.adLayout.addView(holder.adView);
                holder.ad.registerViewForInteraction(holder.adView, null, AdUtils.collectViews(holder.adView, false));
            }
        });
    }

    /**
     * Frees the shown ad and has its loader load a replacement, so the pool does not run dry.
     */
    public void destroyAd(NativeBannerHolder holder) {
        if (holder == null) return;
        holder.ad.destroy();
        holder.loader.loadAd();
    }
}
