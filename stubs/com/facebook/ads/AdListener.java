// Stand-in for Meta Audience Network (an ad service, not rebuilt here): hears an ad load.
package com.facebook.ads;

public interface AdListener {
    void onAdLoaded(Ad ad);
}
