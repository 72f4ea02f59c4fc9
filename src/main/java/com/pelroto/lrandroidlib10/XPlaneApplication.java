/*
 * Sets up process-wide state when the application is created. It keeps the application context for
 * the static getters, passes Crashlytics and its NDK kit to c.a, and starts an XPlaneLogReader on
 * its own thread. It then registers one expansion file described by manifest meta-data. The static
 * getters can be used only after onCreate has stored the context.
 */
package com.pelroto.lrandroidlib10;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.storage.StorageManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.c;

import java.util.ArrayList;

public class XPlaneApplication extends Application
{
    private static StorageManager m_storage_mgr;
    private static Context m_context;
    /**
     * Filled in onCreate; if the package lookup throws, the list stays empty.
     */
    public static ArrayList<XPlaneExpansionAPK> expansions = new ArrayList<XPlaneExpansionAPK>();



    @Override
    public void onCreate()
    {
        super.onCreate();
        m_context = getApplicationContext();


        c.a(new c.a_2(this).a(new Crashlytics(), new CrashlyticsNdk()).a(false).a());

        new Thread(new XPlaneLogReader()).start();

        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            int min_version = ai.metaData.getInt("com.pelroto.lrandroidlib10.OBB_MIN_VER");
            // Both values are read as ints from the manifest meta-data, so a missing key reads as
            // 0; the size is then widened to long.
            long file_size = ai.metaData.getInt("com.pelroto.lrandroidlib10.OBB_SIZE");

            expansions.add(new XPlaneExpansionAPK(true, min_version, file_size));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }



    static Context getContext()
    {
        return m_context;
    }



    /**
     * Created on first use from the stored context and cached in m_storage_mgr.
     */
    static StorageManager getStorageManager()
    {
        if(m_storage_mgr == null)
        {
            m_storage_mgr = (StorageManager)m_context.getSystemService(Context.STORAGE_SERVICE);
        }

        return m_storage_mgr;
    }
}
