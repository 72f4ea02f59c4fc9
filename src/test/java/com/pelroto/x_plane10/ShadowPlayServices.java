package com.pelroto.x_plane10;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow: a device whose Play services answer with a chosen status; the rest stays real. */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
