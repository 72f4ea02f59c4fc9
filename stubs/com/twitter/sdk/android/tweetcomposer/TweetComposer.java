// Stand-in for Twitter Kit's composer (com.twitter.sdk.android, not served): see README, stubs/.
// Builder.show() starts the share intent built from the text, url and image it was given.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
    public static class Builder {
        private final Context m_context;
        private String m_text = "";
        private URL m_url;
        private Uri m_image;

        public Builder(Context context) {
            m_context = context;
        }

        public Builder text(String text) {
            m_text = text;
            return this;
        }

        public Builder url(URL url) {
            m_url = url;
            return this;
        }

        public Builder image(Uri image) {
            m_image = image;
            return this;
        }

        public void show() {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, m_url == null ? m_text : m_text + " " + m_url);
            if (m_image != null) {
                share.putExtra(Intent.EXTRA_STREAM, m_image);
                share.setType("image/*");
            } else {
                share.setType("text/plain");
            }
            m_context.startActivity(Intent.createChooser(share, null));
        }
    }
}
