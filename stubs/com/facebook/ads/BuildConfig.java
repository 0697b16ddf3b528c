// Stand-in for Meta Audience Network (an ad service, not rebuilt here): the SDK's build flags.
package com.facebook.ads;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
