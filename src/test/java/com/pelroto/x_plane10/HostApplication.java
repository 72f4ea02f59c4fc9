package com.pelroto.x_plane10;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part a device does before the app's own onCreate, which Robolectric leaves out: a
 * device with external storage (where the OBB folder lies), and the manifest's content providers
 * (FirebaseInitProvider among them) installed.
 */
public class HostApplication extends XPlaneApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.addExternalDir("sdcard");
        try {
            for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers)
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(
                        android.content.ContentProvider.class), p.authority);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
