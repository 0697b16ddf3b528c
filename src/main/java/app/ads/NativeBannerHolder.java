package app.ads;

import android.widget.LinearLayout;

import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeBannerAd;

/**
 * A loaded native banner, the loader that made it, and where a panel shows it.
 */
public class NativeBannerHolder {
    public final NativeBannerAd ad;
    public final NativeBannerLoader loader;
    public NativeAdLayout adLayout;
    public LinearLayout adView;

    public NativeBannerHolder(NativeBannerAd ad, NativeBannerLoader loader) {
        this.ad = ad;
        this.loader = loader;
    }
}
