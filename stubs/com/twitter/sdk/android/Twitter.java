// Stand-in for Twitter Kit (com.twitter.sdk.android, not served): see README, stubs/. The kit
// that holds the app's consumer key and secret.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {
    private final TwitterAuthConfig m_config;

    public Twitter(TwitterAuthConfig config) {
        m_config = config;
    }
}
