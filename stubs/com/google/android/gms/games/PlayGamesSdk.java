// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// a sign-in service is not rebuilt here (see README, stubs/).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /** The real SDK connects to the Play Games app here; the stand-in has nothing to connect. */
    public static void initialize(Context context) {
    }
}
