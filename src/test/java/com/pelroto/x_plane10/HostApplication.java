package com.pelroto.x_plane10;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part a device does before the app's own onCreate, which Robolectric leaves out: a
 * device with external storage (where the OBB folder lies), the permissions the manifest asks for
 * granted at install, and the manifest's content providers (FirebaseInitProvider among them)
 * installed.
 */
public class HostApplication extends XPlaneApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            Shadows.shadowOf(this).grantPermissions(info.requestedPermissions);
            for (ProviderInfo p : info.providers)
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(
                        android.content.ContentProvider.class), p.authority);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
