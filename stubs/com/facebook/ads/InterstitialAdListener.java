// Stand-in for Meta Audience Network (an ad service, not rebuilt here): hears an interstitial load.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
}
