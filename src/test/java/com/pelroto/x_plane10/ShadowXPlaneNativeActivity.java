/*
 * Replaces native methods of XPlaneNativeActivity with recorders. Each appends one line to a
 * static list that tests read in order: the method name, then its arguments separated by spaces.
 * It extends ShadowNativeActivity, so the methods that shadow provides still apply.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.content.Intent;

import nativehost.ShadowNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Test shadow of the engine's side of XPlaneNativeActivity: records what the engine is handed. */
@Implements(XPlaneNativeActivity.class)
public class ShadowXPlaneNativeActivity extends ShadowNativeActivity {
    /**
     * A plain static list kept across tests. SharingTest clears it after launching, so calls made
     * during launch are not counted.
     */
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void set_is_tv(boolean is_tv) {
        calls.add("set_is_tv " + is_tv);
    }

    @Implementation
    protected void set_android_version(int android_version) {
        calls.add("set_android_version " + android_version);
    }

    @Implementation
    protected void set_obb_info(int resources_moniker, String obb_path) {
        calls.add("set_obb_info " + resources_moniker + " " + obb_path);
    }

    @Implementation
    protected void set_version(String version_name, String version_code) {
        calls.add("set_version " + version_name + " " + version_code);
    }

    @Implementation
    protected void rotation_changed(int new_rotation) {
        calls.add("rotation_changed " + new_rotation);
    }

    @Implementation
    protected void set_gamepad_device_to_use(int input_device_id) {
        calls.add("set_gamepad_device_to_use " + input_device_id);
    }

    /**
     * Ad callback pointers are recorded as plain numbers, and nothing is called through them.
     */
    @Implementation
    protected void on_ad_loaded(long callback_ptr) {
        calls.add("on_ad_loaded " + callback_ptr);
    }

    @Implementation
    protected void on_ad_failed(long callback_ptr) {
        calls.add("on_ad_failed " + callback_ptr);
    }

    /**
     * Only the request and result codes are kept; the activity and the result data are dropped.
     */
    @Implementation
    protected void nativeOnActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        calls.add("nativeOnActivityResult " + requestCode + " " + resultCode);
    }
}
