package com.pelroto.lrandroidlib10;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.e;
import com.facebook.f;
import com.facebook.h;
import com.facebook.share.c.a_2;
import com.twitter.sdk.android.core.m;
import com.twitter.sdk.android.tweetcomposer.o;

import io.fabric.sdk.android.c;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static bridge to the share dialogs. init must run first, because every method uses the stored
 * activity or callback manager.
 */
public class SocialMediaInterfaceAndroid
{
    private static Activity s_activity;
    private static e s_fb_callback_manager;
    private static a_2 s_fb_share_dialog;

    /**
     * Vehicle waiting for a successful Facebook share, where -1 means none. Only positive ids are
     * unlocked.
     */
    private static int s_veh_to_unlock = -1;



    public static void init(Activity activity)
    {
        s_activity = activity;

        m twitter_auth_config = new m("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        com.twitter.sdk.android.a_2 twitter_auth_container = new com.twitter.sdk.android.a_2(twitter_auth_config);
        c.a(s_activity, twitter_auth_container);
        c.a(s_activity, new o());

        h.a(s_activity.getApplicationContext());

        s_fb_callback_manager = e.a_2.a();
        s_fb_share_dialog = new a_2(s_activity);
        // Every outcome clears the pending vehicle, so a cancelled or failed share never unlocks
        // it later.
        s_fb_share_dialog.a(s_fb_callback_manager, new f<com.facebook.share.a_2.a_3>()
        {
            @Override
            public void onSuccess(com.facebook.share.a_2.a_3 data)
            {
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



    public static void attempt_pay_with_a_share_internal(final String msg, final String image_url, final String url, final int veh_to_unlock)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set on the UI thread just before the share starts, so the share callback sees
                // it.
                s_veh_to_unlock = veh_to_unlock;
                share_veh_facebook_internal(msg, image_url, url);
            }
        });
    }



    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Uses the callback manager created in init, and is null before init has run.
        return s_fb_callback_manager.a(requestCode, resultCode, data);
    }



    public static void share_on_facebook(final String message, final String path_to_image, final String url)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(a_2.a(com.facebook.share.b.f.class))
                {
                    com.facebook.share.b.f content = new com.facebook.share.b.f.a_2().e(message).a(Uri.parse(url)).a();
                    s_fb_share_dialog.a(content);
                }
            }
        });
    }



    private static void share_veh_facebook_internal(final String message, final String url_to_image, final String url)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(a_2.a(com.facebook.share.b.f.class))
                {
                    com.facebook.share.b.f content = new com.facebook.share.b.f.a_2().e(message).a(Uri.parse(url)).b(Uri.parse(url_to_image)).a();
                    s_fb_share_dialog.a(content);
                }
            }
        });
    }



    public static void share_on_twitter(final String message, final String path_to_image, final String url)
    {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A malformed url is only printed, and nothing is composed in that case.
                try {
                    o.a_2 builder = new o.a_2(s_activity);
                    builder = builder.a(message);
                    builder = builder.a(new URL(url));
                    builder = builder.a(Uri.parse(path_to_image));
                    builder.d();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }



    private static native void unlock_veh(int veh_id_to_unlock);
}
