/*
 * Drives the static share entry points of SocialMediaInterfaceAndroid against a running native
 * activity. Facebook's dialog never really runs. The test reads the dialog request that the
 * activity started for its result, builds the reply with
 * NativeProtocol.createProtocolResultIntent, and hands it to the activity's onActivityResult, the
 * path a real reply takes. ShadowSocialMedia records unlock_veh calls as vehicle numbers, and
 * setUp clears the Facebook static fields so each test begins uninitialized.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sharing: SocialMediaInterfaceAndroid as XPlaneNativeActivity and the engine call it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SharingTest.ShadowSocialMedia.class, ShadowXPlaneNativeActivity.class})
public class SharingTest {
    @Implements(SocialMediaInterfaceAndroid.class)
    public static class ShadowSocialMedia {
        /**
         * Vehicles unlocked, in call order; setUp clears the list.
         */
        static final List<Integer> unlocked = new ArrayList<>();

        @Implementation
        protected static void unlock_veh(int veh) {
            unlocked.add(veh);
        }
    }

    private XPlaneNativeActivity sim;

    @Before
    public void setUp() {
        ShadowSocialMedia.unlocked.clear();
        // Clearing these fields makes share_on_facebook start nothing before initialize_facebook,
        // which the first test relies on.
        ReflectionHelpers.setStaticField(SocialMediaInterfaceAndroid.class, "s_fb_callback_manager", null);
        ReflectionHelpers.setStaticField(SocialMediaInterfaceAndroid.class, "s_fb_share_dialog", null);
        sim = LaunchTest.startNative().get();
        // Cleared after the launch, so the final check in the unlock test sees only calls made by
        // sharing.
        ShadowXPlaneNativeActivity.calls.clear();
    }

    private static void idle() {
        // Share calls' effects are looked for only after the main looper has run what is due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The request for the Facebook dialog, started for its result. */
    private ShadowActivity.IntentForResult shareDialogRequest() {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(sim).getNextStartedActivityForResult();
        // The request must target Facebook's activity; anything else fails the calling test here.
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** A share offered as payment for a vehicle, and the outcome the dialog hands back for it. */
    private void payWithAShare(int veh, int resultCode, Bundle results, FacebookException error) {
        SocialMediaInterfaceAndroid.attempt_pay_with_a_share_internal("m", "https://example.org/i.png",
                "https://example.org/", veh);
        ShadowActivity.IntentForResult request = shareDialogRequest();
        // Either the results bundle or the error goes in, matching how the dialog reports success,
        // cancellation or failure.
        Intent result = NativeProtocol.createProtocolResultIntent(request.intent, results, error);
        // Passes the result back under the same request code the activity gave the dialog.
        sim.onActivityResult(request.requestCode, resultCode, result);
    }

    @Test
    public void facebookShareShowsTheLinkDialog() {
        // Before initialize_facebook, handleActivityResult takes no result and answers false.
        assertFalse(SocialMediaInterfaceAndroid.handleActivityResult(64207, Activity.RESULT_OK, new Intent()));
        SocialMediaInterfaceAndroid.share_on_facebook("Flying", "https://example.org/i.png", "https://example.org/");
        idle();
        assertNull(shadowOf(sim).getNextStartedActivityForResult());

        SocialMediaInterfaceAndroid.initialize_facebook();
        SocialMediaInterfaceAndroid.share_on_facebook("Flying", "https://example.org/i.png", "https://example.org/");
        Bundle params = shareDialogRequest().intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        // The link share goes out as a feed action, with the link inside the nested params bundle.
        assertEquals("feed", params.getString("action"));
        assertEquals("https://example.org/", params.getBundle("params").getString("link"));
    }

    @Test
    public void aVehicleUnlocksOnlyAfterASuccessfulShare() {
        SocialMediaInterfaceAndroid.initialize_facebook();
        // Cancelled and failed shares, reported as Facebook's dialog reports them: in the result's error data.
        payWithAShare(12, Activity.RESULT_CANCELED, null, new FacebookOperationCanceledException());
        assertTrue(ShadowSocialMedia.unlocked.isEmpty());
        payWithAShare(12, Activity.RESULT_CANCELED, null, new FacebookException("no network"));
        assertTrue(ShadowSocialMedia.unlocked.isEmpty());
        // Even a successful share unlocks nothing when the vehicle is 0.
        payWithAShare(0, Activity.RESULT_OK, new Bundle(), null);
        assertTrue(ShadowSocialMedia.unlocked.isEmpty());

        payWithAShare(12, Activity.RESULT_OK, new Bundle(), null);
        // Only the successful share for vehicle 12 unlocks, and exactly once.
        assertEquals(Collections.singletonList(12), ShadowSocialMedia.unlocked);
        // Social media took the results; none reached the engine.
        assertTrue(ShadowXPlaneNativeActivity.calls.isEmpty());
    }

    @Test
    public void twitterShareComposesTextUrlAndImage() {
        // A link that is not a URL makes the share start nothing at all.
        SocialMediaInterfaceAndroid.share_on_twitter("Landed", "/sdcard/shot.png", "not a url");
        idle();
        assertNull(shadowOf(sim).getNextStartedActivity());
        SocialMediaInterfaceAndroid.share_on_twitter("Landed", "/sdcard/shot.png", "https://example.org/");
        idle();
        // The started intent carries the send intent in EXTRA_INTENT, the extra a chooser uses.
        Intent share = shadowOf(sim).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text and the link are joined with one space.
        assertEquals("Landed https://example.org/", share.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is Uri.parse applied to the image path as given.
        assertEquals(Uri.parse("/sdcard/shot.png"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
