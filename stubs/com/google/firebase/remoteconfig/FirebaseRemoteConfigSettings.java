// Stand-in for Firebase Remote Config (a client of Google's config service): fetch settings.
package com.google.firebase.remoteconfig;

/**
 * Builder carries a fetch timeout, 60 seconds by default, into the settings; negative values are
 * kept here, while Firebase throws.
 */
public final class FirebaseRemoteConfigSettings {
    public final long fetchTimeoutInSeconds;

    FirebaseRemoteConfigSettings(long fetchTimeoutInSeconds) {
        this.fetchTimeoutInSeconds = fetchTimeoutInSeconds;
    }

    public static class Builder {
        private long fetchTimeoutInSeconds = 60;

        public Builder setFetchTimeoutInSeconds(long seconds) {
            fetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(fetchTimeoutInSeconds);
        }
    }
}
