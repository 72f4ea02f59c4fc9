// Stand-in for Twitter Kit (com.twitter.sdk.android, not served): see README, stubs/. The app's
// consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String m_consumer_key;
    private final String m_consumer_secret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        m_consumer_key = consumerKey;
        m_consumer_secret = consumerSecret;
    }
}
