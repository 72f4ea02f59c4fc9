// Stand-in for Fabric (io.fabric.sdk.android, not served): see README, stubs/. Registers the kits
// the app hands it; the kits here need no start-up of their own.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Object> s_kits = new ArrayList<>();

    public static Fabric with(Context context, Object... kits) {
        synchronized (s_kits) {
            s_kits.addAll(Arrays.asList(kits));
        }
        return new Fabric();
    }
}
