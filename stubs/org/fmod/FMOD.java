// Stand-in for FMOD's Java side (org.fmod.FMOD, not served): see README, stubs/. The sound engine
// is native; here init and close only mark whether it is open.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context s_context;

    public static void init(Context context) {
        s_context = context;
    }

    public static void close() {
        s_context = null;
    }
}
