/*
 * Stores the application context for static access and, outside the restart process, starts a log
 * reader thread and applies settings read from the manifest meta-data. getContext and
 * getStorageManager depend on onCreate having run, since both read the stored context.
 */
package com.pelroto.x_plane10;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.storage.StorageManager;

import com.google.android.gms.games.PlayGamesSdk;

public class XPlaneApplication extends Application {

    private static Context m_context;
    private static StorageManager m_storage_mgr;

    public static String default_cmdline;

    static Context getContext() {
        return m_context;
    }
    static StorageManager getStorageManager() {
        // Created lazily from the stored context on first use.
        if (m_storage_mgr == null)
            m_storage_mgr = (StorageManager) m_context.getSystemService(Context.STORAGE_SERVICE);
        return m_storage_mgr;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_context = getApplicationContext();

        // Skip the log reader and SDK setup in the restart process.
        if (!XPlaneRestartActivity.isRestartProcess())
        {
            // Debuggable builds forward all log levels; others suppress
            // DEBUG/VERBOSE lines.
            boolean isDebuggable = (getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            CrashLogGate.Build build = isDebuggable ? CrashLogGate.Build.DEV
                                                   : CrashLogGate.Build.NON_DEV;
            // The reader gets its own thread, started from onCreate in the main process.
            new Thread(new XPlaneLogReader(build)).start();

            // Play Games stays enabled if the meta-data lookup fails or the flag is absent.
            boolean enablePlayGames = true;
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);


                // default_cmdline stays null if the package lookup fails.
                default_cmdline = ai.metaData.getString("com.pelroto.x_plane10.DEFAULT_CMDLINE");
                enablePlayGames = ai.metaData.getBoolean("com.pelroto.x_plane10.ENABLE_PLAY_GAMES_SDK", true);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (enablePlayGames) {
                PlayGamesSdk.initialize(this);
            }
        }
    }
}
