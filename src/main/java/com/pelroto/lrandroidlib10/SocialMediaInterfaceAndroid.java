/*
 * Shares game content to Facebook and Twitter through static methods, all of which need init to
 * have stored the activity and built the Facebook share dialog first. Every share is posted to the
 * activity's UI thread. A pay-with-a-share request stores a vehicle id in s_veh_to_unlock before
 * the Facebook dialog is shown. The dialog callback passes that id to native code only on success,
 * and clears it on success, cancel or error. The host activity must forward its activity results
 * to handleActivityResult for the Facebook callback to fire.
 */
package com.pelroto.lrandroidlib10;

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

public class SocialMediaInterfaceAndroid
{
    private static Activity s_activity;
    private static CallbackManager s_fb_callback_manager;
    private static ShareDialog s_fb_share_dialog;

    /**
     * Vehicle waiting for a successful share; -1 means none, and only positive ids are unlocked.
     */
    private static int s_veh_to_unlock = -1;



    public static void init(Activity activity)
    {
        s_activity = activity;

        TwitterAuthConfig twitter_auth_config = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Twitter twitter_auth_container = new Twitter(twitter_auth_config);
        // Fabric is started with the Twitter kit and the tweet composer before share_on_twitter
        // can use TweetComposer.
        Fabric.with(s_activity, twitter_auth_container);
        Fabric.with(s_activity, new TweetComposer());

        // The Facebook SDK is initialised before the callback manager and share dialog are
        // created.
        FacebookSdk.sdkInitialize(s_activity.getApplicationContext());

        s_fb_callback_manager = CallbackManager.Factory.create();
        s_fb_share_dialog = new ShareDialog(s_activity);
        s_fb_share_dialog.registerCallback(s_fb_callback_manager, new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess(Sharer.Result data)
            {
                // Clearing the id after the unlock means a second success callback cannot unlock
                // the same vehicle again.
                if(s_veh_to_unlock > 0)
                {
                    unlock_veh(s_veh_to_unlock);
                    s_veh_to_unlock = -1;
                }
            }



            @Override
            public void onCancel()
            {
                s_veh_to_unlock = -1;
            }



            @Override
            public void onError(FacebookException e) {
                s_veh_to_unlock = -1;
                Log.e("FB", e.toString());
            }
        });
    }



    /**
     * Sets the pending vehicle on the UI thread before the share dialog is shown, so the dialog
     * callback sees the id. A new request replaces any id still pending.
     */
    public static void attempt_pay_with_a_share_internal(final String msg, final String image_url, final String url, final int veh_to_unlock)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_veh_to_unlock = veh_to_unlock;
                share_veh_facebook_internal(msg, image_url, url);
            }
        });
    }



    /**
     * Returns whether the Facebook callback manager handled the result; init must have run first,
     * because the manager is created there.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return s_fb_callback_manager.onActivityResult(requestCode, resultCode, data);
    }



    public static void share_on_facebook(final String message, final String path_to_image, final String url)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the dialog cannot show link content, nothing is shared and no share callback
                // fires.
                if(ShareDialog.canShow(ShareLinkContent.class))
                {
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(message).setContentUrl(Uri.parse(url)).build();
                    s_fb_share_dialog.show(content);
                }
            }
        });
    }



    /**
     * Like share_on_facebook, but it also attaches the image URL. It is called from a UI-thread
     * runnable and posts once more to the UI thread.
     */
    private static void share_veh_facebook_internal(final String message, final String url_to_image, final String url)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ShareDialog.canShow(ShareLinkContent.class))
                {
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(message).setContentUrl(Uri.parse(url)).setImageUrl(Uri.parse(url_to_image)).build();
                    s_fb_share_dialog.show(content);
                }
            }
        });
    }



    /**
     * A malformed url is printed and no composer is shown; path_to_image is parsed as a Uri for
     * the attached image.
     */
    public static void share_on_twitter(final String message, final String path_to_image, final String url)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TweetComposer.Builder builder = new TweetComposer.Builder(s_activity);
                    builder = builder.text(message);
                    builder = builder.url(new URL(url));
                    builder = builder.image(Uri.parse(path_to_image));
                    builder.show();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }



    /**
     * Implemented in native code; called only from the share success callback.
     */
    private static native void unlock_veh(int veh_id_to_unlock);
}
