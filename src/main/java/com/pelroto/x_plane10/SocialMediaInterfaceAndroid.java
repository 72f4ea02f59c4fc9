/*
 * Shares links to Facebook and Twitter from an Android activity, and unlocks a vehicle in native
 * code after a Facebook share succeeds. init must run before anything else, because every method
 * uses the stored activity; initialize_facebook must also run before any Facebook share, or those
 * shares do nothing. A paid share records the vehicle in s_veh_to_unlock and opens the share
 * dialog. The host activity passes its results to handleActivityResult, which hands them to the
 * dialog callback. That callback unlocks the vehicle on success and clears the pending id in every
 * case.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.net.MalformedURLException;
import java.net.URL;

public class SocialMediaInterfaceAndroid {
    private static Activity s_activity;
    private static CallbackManager s_fb_callback_manager;
    private static ShareDialog s_fb_share_dialog;

    /**
     * Registers the Twitter and TweetComposer kits with Fabric using the given activity, which
     * later calls also use for the UI thread and the dialogs.
     */
    public static void init(Activity activity) {
        s_activity = activity;
        TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY",
                                                                    "YOUR_TWITTER_CONSUMER_SECRET");
        Fabric.with(s_activity, new Twitter(twitterAuthConfig));
        Fabric.with(s_activity, new TweetComposer());
    }

    /**
     * Reads s_activity, so init has to be called first; the dialog and callback manager created
     * here are what the share methods and handleActivityResult check for null.
     */
    public static void initialize_facebook() {
        FacebookSdk.fullyInitialize();
        s_fb_callback_manager = CallbackManager.Factory.create();
        s_fb_share_dialog = new ShareDialog(s_activity);
        s_fb_share_dialog.registerCallback(s_fb_callback_manager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Only a positive pending id triggers the native unlock; resetting to -1 keeps a
                // later unrelated share from unlocking the same vehicle again.
                if (s_veh_to_unlock > 0) {
                    unlock_veh(s_veh_to_unlock);
                    s_veh_to_unlock = -1;
                }
            }

            @Override
            public void onCancel() {
                s_veh_to_unlock = -1;
            }

            @Override
            public void onError(FacebookException error) {
                s_veh_to_unlock = -1;
                Log.e("FB", error.toString());
            }
        });
    }

    /**
     * Sets the pending vehicle on the UI thread before the dialog opens, so the callback sees the
     * value for this share.
     */
    public static void attempt_pay_with_a_share_internal(final String msg, final String image_url, final String url, final int veh_to_unlock) {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_veh_to_unlock = veh_to_unlock;
                share_veh_facebook_internal(msg, image_url, url);
            }
        });
    }

    /**
     * Returns false until initialize_facebook has run; after that the manager decides whether the
     * result belonged to Facebook and routes it to the share callback.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (s_fb_callback_manager == null) {
            return false;
        } else {
            return s_fb_callback_manager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void share_on_facebook(final String message, final String image_url, final String url) {
        // Does nothing if Facebook is not initialized or the dialog reports it cannot show link
        // content.
        if (s_fb_share_dialog != null) {
            s_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentTitle(message)
                                .setContentUrl(Uri.parse(url))
                                .build();
                        s_fb_share_dialog.show(content);
                    }
                }
            });
        }
    }

    /**
     * Same as share_on_facebook but also attaches an image URL; it is reached only through the
     * paid-share path.
     */
    private static void share_veh_facebook_internal(final String message, final String url_to_image, final String url) {
        if (s_fb_share_dialog != null) {
            s_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentTitle(message)
                                .setContentUrl(Uri.parse(url))
                                .setImageUrl(Uri.parse(url_to_image))
                                .build();
                        s_fb_share_dialog.show(content);
                    }
                }
            });
        }
    }

    public static void share_on_twitter(final String message, final String path_to_image, final String url) {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An invalid url throws MalformedURLException, which is only printed, so no
                // composer appears.
                try {
                    new TweetComposer.Builder(s_activity).text(message).url(new URL(url)).image(Uri.parse(path_to_image)).show();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * -1 means no unlock is pending; it is written on the UI thread and read by the share
     * callback.
     */
    private static int s_veh_to_unlock = -1;
    private static native void unlock_veh(int veh);
}
