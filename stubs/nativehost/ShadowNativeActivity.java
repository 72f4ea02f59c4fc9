// Stand-in for the host part of android.app.NativeActivity (see README, stubs/): finding and
// loading the engine library needs a device. Registered in robolectric.properties, its onCreate
// runs only Activity.onCreate.
package nativehost;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity m_real;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        Shadow.directlyOn(m_real, Activity.class, "onCreate",
                ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
