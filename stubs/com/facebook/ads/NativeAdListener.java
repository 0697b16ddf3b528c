// Stand-in for Meta Audience Network (an ad service, not rebuilt here): hears a native ad load.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
}
