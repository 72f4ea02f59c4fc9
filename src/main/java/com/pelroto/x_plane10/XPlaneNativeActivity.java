/*
 * Hosts a native game engine in a NativeActivity and gives that native code Java services to call:
 * gamepad tracking, embedded browser widgets, a banner ad popup, alert dialogs, links, email and
 * device info. onCreate pushes start-up facts into native code through the private native setters
 * (TV mode, SDK level, OBB info, app version, display rotation) before any of these services are
 * used. Methods that touch views post their work to the UI thread with runOnUiThread or the
 * XPlaneUtils blocking helper. Gamepad state (the set of usable ids and the chosen id) is kept on
 * the UI thread, and chooseBestDevice reports each choice to native code. The ad view and its
 * popup are created lazily by the first show_ads call, and the lifecycle callbacks forward to them
 * only once they exist.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.fmod.FMOD;

public class XPlaneNativeActivity extends NativeActivity implements InputManager.InputDeviceListener {

    // Input Manager
    private InputManager m_input_mgr;
    /**
     * Ids of attached devices that passed isUsefulDevice. It is a HashSet, so the order
     * chooseBestDevice iterates in is not the order of attachment.
     */
    private Set<Integer> m_suitable_devices = new HashSet<Integer>();
    /**
     * Id last reported to native code; -1 means no gamepad.
     */
    private int m_gamepad_id = -1;

    // Orientation listener
    private WindowManager m_window_mgr;
    private OrientationEventListener m_orientation_listener;
    /**
     * Last display rotation sent to rotation_changed. The orientation listener compares against it
     * so native code hears only real changes.
     */
    private int m_prev_rotation;

    private static XPlaneNativeActivity s_instance;

    /** The running activity, set in onCreate; XPGameServicesManager builds its clients on it. */
    public static XPlaneNativeActivity getInstance() {
        return s_instance;
    }

    static {
        // Runs once when the class is loaded, so all three libraries are in place, loaded in this
        // order, before onCreate can reach any native method below.
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
        System.loadLibrary("XPlane10");
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set straight after super.onCreate, so getInstance returns this activity for the rest of
        // creation.
        s_instance = this;

        // This inits fmod so that we can use it accross NDK and Java code.
        FMOD.init(this);

        // Don't let the phone go to sleep while X-Plane is running...
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Pass some information to the native code
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Television mode is judged from the UI mode service, not from screen size.
        set_is_tv(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        set_android_version(android.os.Build.VERSION.SDK_INT);

        // Do our pre-obb checks
        int texture_type = getIntent().getIntExtra("Resource_Version", -1);
        // A launch intent without the Resource_Version extra aborts creation. The value is then
        // divided by 100000 in integer math for set_obb_info, so for example 212345 sends 2.
        if (texture_type == -1)
            throw new AssertionError("Could not determine our texture type!");

        // Let X-Plane know what sort of OBB we're using so that X-Plane knows what obb file to try
        // and mount once it initially starts and can access the file system.
        set_obb_info(texture_type / 100000, XPlaneUtils.getRawObbPath());

        // pass our version number along to X-Plane.
        try {
            // The package info is looked up twice, once for the name and once for the code, which
            // is sent as a decimal string. If the lookup throws, only the stack trace is printed
            // and native code never receives a version.
            set_version(getPackageManager().getPackageInfo(getPackageName(), 0).versionName, Integer.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode).toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Windows Manager
        m_window_mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Listen for rotation changes
        m_orientation_listener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
        {
            public void onOrientationChanged(int orientation) {
                // getRotation gives the display's quarter-turn constant, not the sensor angle, so
                // the many sensor callbacks collapse into one rotation_changed call per actual
                // screen turn.
                int current_rotation = m_window_mgr.getDefaultDisplay().getRotation();
                if (current_rotation != m_prev_rotation)
                {
                    m_prev_rotation = current_rotation;
                    rotation_changed(current_rotation);
                }
            }
        };
        // Without a usable orientation sensor the listener stays off, and native code gets only
        // the single initial rotation sent below.
        if (m_orientation_listener.canDetectOrientation())
            m_orientation_listener.enable();
        else
            m_orientation_listener.disable();
        // Seeds the stored rotation and tells native code the starting value, because the listener
        // reports only later changes.
        m_prev_rotation = m_window_mgr.getDefaultDisplay().getRotation();
        rotation_changed(m_prev_rotation);

        // Init the social media interface
        SocialMediaInterfaceAndroid.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The chart-service sign-in is asked first, then social media; native code gets the
        // result only if neither claims it.
        super.onActivityResult(requestCode, resultCode, data);
        
        // Sign-in and social media get the first chance to handle the result
        if (!NavigraphFetcher.getInstance(this).HandleActivityResult(requestCode, resultCode, data) &&
            !SocialMediaInterfaceAndroid.handleActivityResult(requestCode, resultCode, data))
        {
            // Send it to native code
            nativeOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view exists only after show_ads has run once, so forwarding is skipped until
        // then.
        if (m_ad_view != null)
            m_ad_view.resume();
    }

    @Override
    public void onPause() {
        // The ad view is paused before super.onPause, and onResume resumes it only after
        // super.onResume.
        if (m_ad_view != null)
            m_ad_view.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // init_ads creates the popup together with the ad view, so one null check covers both.
        if (m_ad_view != null) {
            m_ad_view.destroy();
            m_ad_popup.dismiss();
        }
        // The sensor listener is turned off and FMOD closed before super.onDestroy, undoing their
        // setup in onCreate.
        m_orientation_listener.disable();
        FMOD.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.exit)
        {
            Log.i("APP", "User pressed the Exit button. CYA!!!!");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void startListeningForGamepads()
    {
        final XPlaneNativeActivity listener = this;
        // Registration and the initial scan run on the UI thread. With a null handler the device
        // callbacks come on that thread's looper, so the device set and the chosen id are only
        // touched from that one thread.
        runOnUiThread(new Runnable() {
            public void run() {
                m_input_mgr = (InputManager) getSystemService(Context.INPUT_SERVICE);
                m_input_mgr.registerInputDeviceListener(listener, null);

                enumExistingDevices();
            }
        });
    }

    public void stopListeningForGamepads()
    {
        final XPlaneNativeActivity listener = this;
        runOnUiThread(new Runnable() {
            public void run() {
                // m_input_mgr is null only if startListeningForGamepads never ran, in which case
                // stopping does nothing.
                if (m_input_mgr != null)
                    m_input_mgr.unregisterInputDeviceListener(listener);
            }
        });
    }
    
    /* 
     * BEGIN INPUT MGMT
     */
    private boolean isUsefulDevice(InputDevice device)
    {
        if (device == null)
            return false;

        // Is it a joystick or gamepad?
        int sources = device.getSources();
        // Both source bits must be present: a device reporting only SOURCE_GAMEPAD masks to just
        // that bit, fails the equality and is rejected.
        boolean is_joy = (sources & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)) ==
            (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD);
        if (is_joy)
            return true;
        
        Log.w("GPAD", "\t...is not a Joystick or Gamepad though!");
        return false;
    }
    
    private void enumExistingDevices()
    {
        // The set is rebuilt from scratch on each start, so ids of devices that went away while
        // nothing was listening do not linger.
        m_suitable_devices.clear();
        
        Log.i("GPAD", "Looking through existing devices...");
        int[] device_ids = m_input_mgr.getInputDeviceIds();
        for (int i : device_ids)
        {
            InputDevice device = m_input_mgr.getInputDevice(i);
            if (device != null)
            {
                Log.i("GPAD", "Device(" + device.getId() + "): " + device.getName() + " is already attached...");
                
                if (isUsefulDevice(device))
                    m_suitable_devices.add(i);
            }
        }
        
        if (m_suitable_devices.isEmpty())
            Log.w("GPAD", "No suitable devices found!");
        
        chooseBestDevice();
    }
    
    private void chooseBestDevice()
    {
        // Sanity - if we are ok, keep ourselves chugging along
        if (m_gamepad_id != -1 && m_suitable_devices.contains(m_gamepad_id))
            return;
        
        // If we've got nothing, that's it.
        if (m_suitable_devices.isEmpty())
        {
            // -1 tells native code that no gamepad is available.
            m_gamepad_id = -1;
            set_gamepad_device_to_use(m_gamepad_id);
            return;
        }
        
        // Just take the first device in the list...
        m_gamepad_id = m_suitable_devices.iterator().next();
        set_gamepad_device_to_use(m_gamepad_id);
    }
    
    @Override
    public void onInputDeviceAdded(int deviceId)
    {
        InputDevice device = m_input_mgr.getInputDevice(deviceId);
        Log.i("GPAD", "Device(" + device.getId() + "): " + device.getName() + " was added...");
        
        if (!isUsefulDevice(device))
            return;
        
        Log.i("GPAD", "\t...setting this device as eligible to be used.");
        // Only devices that pass isUsefulDevice join the set; others are logged and ignored.
        m_suitable_devices.add(deviceId);
        chooseBestDevice();
    }
    
    @Override
    public void onInputDeviceChanged(int deviceId)
    {
        // isUsefulDevice is not run again here, so a device whose sources changed keeps its
        // current membership; only the choice is rechecked.
        chooseBestDevice();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId)
    {
        // Only removing a tracked device triggers a new choice. The remove call below is
        // Set.remove(Object) on the boxed id, not a positional remove.
        if (m_suitable_devices.contains(deviceId))
        {
            m_suitable_devices.remove(deviceId);
            chooseBestDevice();
        }
    }
    /*
     * END INPUT MGMT 
     */
    
    /*
     * BEGIN WEB BROWSER SUPPORT
     */
    public XPlaneBrowserWidget createXPlaneBrowser(final long callback_ptr, final int device_width_px, final int device_height_px)
    {
        final Activity myActivity = this;
        // Builds the widget on the UI thread and returns it to the caller. The widget gets the
        // size requested by native code, the display's full pixel size and the native callback
        // pointer.
        return XPlaneUtils.runOnUiThreadBlocking(this, new Callable<XPlaneBrowserWidget>()
        {
            @Override
            public XPlaneBrowserWidget call() throws Exception
            {
                DisplayMetrics met = XPlaneApplication.getContext().getResources().getDisplayMetrics();
                return new XPlaneBrowserWidget(myActivity, device_width_px, device_height_px, met.widthPixels, met.heightPixels, callback_ptr);
            }
        });
    }

    public void setXPlaneBrowserBounds(final XPlaneBrowserWidget browser, final int x, final int y, final int width, final int height)
    {
        // Each browser operation below goes through the same XPlaneUtils.runOnUiThreadBlocking
        // helper that createXPlaneBrowser uses, and then calls one widget method.
        XPlaneUtils.runOnUiThreadBlocking(new Runnable()
        {
            @Override
            public void run()
            {
                browser.set_bounds(x, y, width, height);
            }
        });
    }

    public void setXPlaneBrowserURL(final XPlaneBrowserWidget browser, final String url)
    {
        XPlaneUtils.runOnUiThreadBlocking(new Runnable()
        {
            @Override
            public void run()
            {
                browser.load_url(url);
            }
        });
    }

    public void disposeOfXPlaneBrowser(final XPlaneBrowserWidget browser)
    {
        XPlaneUtils.runOnUiThreadBlocking(new Runnable()
        {
            @Override
            public void run()
            {
                browser.dispose();
            }
        });
    }
    
    public void setXPlaneBrowserVisibility(final XPlaneBrowserWidget browser, final boolean visible)
    {
        XPlaneUtils.runOnUiThreadBlocking(new Runnable()
        {
            @Override
            public void run()
            {
                browser.set_visibility(visible);
            }
        });
    }
    
    public void runXPlaneBrowserJS(final XPlaneBrowserWidget browser, final String js)
    {
        XPlaneUtils.runOnUiThreadBlocking(new Runnable()
        {
            @Override
            public void run()
            {
                browser.evaluate_javascript(js);
            }
        });
    }
    /*
     * END WEB BROWSER SUPPORT 
     */

    /*
     * BEGIN AD SUPPORT
     */

    private AdView m_ad_view;
    /**
     * Popup window holding the ad view. init_ads creates it together with the view, and it is
     * first shown when an ad loads.
     */
    private PopupWindow m_ad_popup;
    /**
     * Native pointer from the latest show_ads call; the load and failure callbacks pass it back
     * unchanged.
     */
    private long m_ad_callback_ptr;
    /**
     * Width and height in pixels of the last loaded ad, filled in by onAdLoaded and zero before
     * that.
     */
    private int[] m_ad_size = new int[2];
    
    private void init_ads()
    {
        Log.i("ADS", "Init_Ads()");
        
        // Set up the ad view
        final Activity myActivity = this;
        m_ad_view = new AdView(this);
        // A smart banner adapts to the screen, so its pixel size is only read after a load; the
        // unit id comes from string resources.
        m_ad_view.setAdSize(AdSize.SMART_BANNER);
        m_ad_view.setAdUnitId(this.getString(R.string.banner_ad_unit_id));

        m_ad_view.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded()
            {
                // On every successful load the popup is anchored to the bottom of the content
                // view, and update refreshes its layout for the new ad.
                m_ad_popup.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
                m_ad_popup.update();
                
                // Grab the ad size
                m_ad_size[0] = m_ad_view.getAdSize().getWidthInPixels(myActivity);
                m_ad_size[1] = m_ad_view.getAdSize().getHeightInPixels(myActivity);
                
                // Native code is told only after the size is stored, so it can read the new size
                // through get_best_ad_size.
                on_ad_loaded(m_ad_callback_ptr);
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // Only these two codes reach native code; any other failure produces no callback.
                switch (errorCode)
                {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    on_ad_failed(m_ad_callback_ptr);
                    break;
                }
            }
        });
        
        // Create the ad layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(m_ad_view);
        // Black background behind the banner inside the popup.
        layout.setBackgroundColor(Color.BLACK);
        
        // Create the popup window!
        m_ad_popup = new PopupWindow(this);
        m_ad_popup.setBackgroundDrawable(new ColorDrawable());
        // Full width and content height; with clipping off the window may extend past the screen
        // edges.
        m_ad_popup.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        m_ad_popup.setClippingEnabled(false);
        m_ad_popup.setContentView(layout);
    }
    
    public void show_ads(final long callback_ptr)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // Init the ads if necessary
                if (m_ad_view == null)
                    init_ads();
                Log.i("ADS", "Show_Ads()");
                
                // Set the ads to show up with the next ad available
                m_ad_callback_ptr = callback_ptr;
                // Visibility is restored because hide_ads sets it to GONE. Each call sends a new
                // ad request, whose callbacks report to the pointer stored just above.
                m_ad_view.setVisibility(View.VISIBLE);
                m_ad_view.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("77ACECCC04E13C82D151D7512BFD31E8").addTestDevice("26DCA540D2013E8DBB7B7C16D2DFC4FF").build());
            }
        });
    }

    public void hide_ads()
    {
        // Don't even continue if we have no ads
        if (m_ad_view == null)
            return;
        
        // The check before posting skips a needless UI post. The repeat inside run reads the field
        // on the UI thread, where init_ads assigns it.
        runOnUiThread(new Runnable() {
            public void run() {
                // Don't continue if we have no ads
                if (m_ad_view == null)
                    return;
                
                Log.i("ADS", "Hide_Ads()");
                // GONE hides the ad view inside the popup; the popup window itself is not
                // dismissed.
                m_ad_view.setVisibility(View.GONE);
            }
        });
    }

    public boolean does_ad_exist()
    {
        // True only after show_ads has run on the UI thread with no later hide_ads. It reads the
        // field on whichever thread calls it.
        return (m_ad_view != null) && (m_ad_view.getVisibility() == View.VISIBLE);
    }

    /**
     * The preferred sizes are not used. This returns the shared m_ad_size array itself, which
     * holds zeros until the first ad loads, and later loads overwrite it in place.
     */
    public int[] get_best_ad_size(int preferred_size_x, int preferred_size_y)
    {
        // Don't even continue if we have no ads
        if (m_ad_view == null)
            return new int[]{0, 0};

        // TODO: Determine what best size we want
        return m_ad_size;
    }
    /*
     * END AD SUPPORT
     */

    /*
     * BEGIN SIMPLE UI SUPPORT
     */
    public void openWebPage(final String url, final boolean is_tv)
    {
        final Activity myActivity = this;
        runOnUiThread(new Runnable() {
            public void run() {

                // TV devices get the in-app WebviewActivity with the address in the URL extra.
                // Others get the system ACTION_VIEW handler, and nothing happens if no app can
                // open the link.
                if (!is_tv) {
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    if (intent.resolveActivity(myActivity.getPackageManager()) != null) {
                        myActivity.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                    intent.putExtra("URL", url);
                    startActivity(intent);
                }
            }
        });
    }

    public void showToast(final String text)
    {
        final Activity myActivity = this;
        
        runOnUiThread(new Runnable() {        
            public void run() {
                Toast.makeText(myActivity, text, Toast.LENGTH_LONG).show();
            }
        }); 
    }

    public void sendEmail(final String text)
    {
        // Send a support email
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to mail apps. Any exception from starting it, such as
        // when no mail client is installed, is swallowed, so the call returns normally.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[]{"crash-reports@mailhost.example"}); 
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Crash");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (Exception ex) {
            // User does not have an email client.
        }
    }

    public void showContextDeathAlertDialog()
    {
        final Activity myActivity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                // Create an alert
                AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin)
                    {
                        // The AssertionError is thrown on the UI thread and is not caught there,
                        // so the app ends after the user presses OK.
                        CouldntMakeLoaderContext();
                    }
                });
                alert.setTitle("Could not create loader context!");
                alert.setMessage("X-Plane will now crash...developers will be notified automatically.");
                alert.show();
            }

            public void CouldntMakeLoaderContext()
            {
                throw new AssertionError("Could not create loader context!");
            }
        });
    }

    public void showVBODeathAlertDialog()
    {
        final Activity myActivity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                // Create an alert
                AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        // Same pattern as the loader-context dialog: pressing OK throws on the UI
                        // thread and ends the app.
                        VBOTestFailed();
                    }
                });
                alert.setTitle("VBO Test failed!");
                alert.setMessage("This device is likely not supported by X-Plane. Developers will be notified automatically.");
                alert.show();
            }

            public void VBOTestFailed() {
                throw new AssertionError("VBO Test Failed!");
            }
        });
    }

    public void showWrongVersionAlertDialog() throws InterruptedException
    {
        // Lock the calling thread waits on until the user presses OK.
        final Object dialog_lock = new Object();
        final Activity myActivity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                // Create an alert
                AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        WrongAPKVersion();
                    }
                });
                alert.setTitle("Wrong APK Version!");
                alert.setMessage("You are not running the right APK for this device! Please uninstall and reinstall again from the Google Play Store.");
                alert.show();
            }

            public void WrongAPKVersion()
            {
                // Notify the wait thread, then kill!
                synchronized (dialog_lock) {
                    // notify wakes the thread waiting below before the AssertionError ends the
                    // app.
                    dialog_lock.notify();
                }

                throw new AssertionError("Wrong APK for Device!");
            }
        });

        // Wait until notified by the main thread. To unlock we must get a lock on dialog_lock
        // so the statements in run() can't execute until we do this wait()
        synchronized (dialog_lock) {
            // Must be called off the UI thread. There, runOnUiThread would build the dialog
            // inline, and this wait would then block the very thread that has to deliver the OK
            // click.
            dialog_lock.wait();
        }
    }
    /*
     * END SIMPLE UI SUPPORT
     */

    /*
     * BEGIN DEVICE INFO SUPPORT 
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static int[] getCpuInfo() {
        int[] results = new int[]{0,0};
        // Reads the maximum frequency of CPU0 (in kHz) and converts it to MHz
        RandomAccessFile reader;
        // Stays -1 if the file cannot be read or parsed. For example, a file holding 1800000 (kHz)
        // gives 1800 MHz.
        results[0] = -1;
        try {
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String nextLine = reader.readLine();
            reader.close();
            try {
                results[0] = Integer.parseInt(nextLine) / 1000;
            } catch (NumberFormatException e) {
                results[0] = -1;
                Log.e("XPLANE", "Could not get CPU Frequency. Return was: " + nextLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Number of CPU cores
        results[1] = Runtime.getRuntime().availableProcessors();

        return results;
    }

    public static float[] getDisplayInfo() {
        DisplayMetrics met = XPlaneApplication.getContext().getResources().getDisplayMetrics();
        // Returns {xdpi, density}: physical pixels per inch along x and the density scale factor,
        // taken from the application context.
        return new float[] {
                met.xdpi,
                met.density
        };
    }

    /**
     * Receives the chosen input device id, or -1 when no suitable gamepad is attached.
     */
    private native void set_gamepad_device_to_use(int input_device_id);

    private native void set_android_version(int android_version);

    private native void set_version(String version_name, String version_code);

    private native void set_obb_info(int resources_moniker, String obb_path);

    /**
     * Both ad callbacks hand back the pointer native code passed to show_ads.
     */
    private native void on_ad_loaded(long callback_ptr);
    private native void on_ad_failed(long callback_ptr);

    private native void set_is_tv(boolean is_tv);

    private native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data);

    /**
     * Receives the display rotation constant, once during onCreate and then on each change.
     */
    private native void rotation_changed(int new_rotation);

    public void size_and_pos_banner(int[] ad_size) {
    }

    public boolean hasSystemFeature(String feature) {
        return getPackageManager().hasSystemFeature(feature);
    }

    public static long getUptimeMillis()
    {
        // Milliseconds since boot, not counting deep sleep, and unaffected by wall-clock changes.
        return SystemClock.uptimeMillis();
    }

}
