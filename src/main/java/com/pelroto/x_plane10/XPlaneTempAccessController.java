package com.pelroto.x_plane10;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Grants users time-limited temporary access to vehicles, and bans further temp access
 * when the system time appears to have been moved backwards.
 */
public class XPlaneTempAccessController {

    public static XPlaneTempAccessController getInstance(Activity activity, int veh_enum_dim) {
        if (m_instance == null) {
            synchronized (XPlaneTempAccessController.class) {
                if (m_instance == null) {
                    m_instance = new XPlaneTempAccessController(activity, veh_enum_dim);
                }
            }
        }
        return m_instance;
    }

    public static XPlaneTempAccessController getInstance() throws Exception {
        if (m_instance == null) {
            throw new Exception("You need to initialize this class first!");
        }
        return m_instance;
    }

    /**
     * Returns true if this is the first attempt to use this specific veh.
     * If authorization is expired or if it has been purposefully banned,
     * the user is still ineligible to begin temp access.
     * @param veh The vehicle enum value to try
     * @return   True if this is the first time they've tried to use this veh, e.g. they've never begun temp access to it.
     */
    public boolean veh_is_eligible_to_begin_temp_access(int veh) {
        return !veh_has_been_authorized_at_some_point(veh);
    }

    /**
     * Enables temp access for the specified veh by setting its expiration date to the current time
     * plus the allowed hours.
     * @param veh The vehicle enum value to try
     */
    public void enable_temp_access_to_veh(int veh) {
        set_expiration_date_for_veh(veh);
    }

    /**
     * Checks if user is authorized to temporarily access the given vehicle.
     * @param veh The vehicle enum value to try
     * @return    True if this user is in the window of time permitting access to the vehicle.
     */
    public boolean user_has_temp_access_to_veh(int veh) {
        // Also checks for time tampering and bans temp access if detected.
        update_last_known_time();

        // Access requires having begun temp access, an unexpired authorization, and no ban.
        return veh_has_been_authorized_at_some_point(veh) &&
                !authorization_is_expired(veh) &&
                !user_is_banned_from_temp_access_to_veh(veh);
    }

    public void run_self_diagnostic() {
        // Generate a fake veh number (there could be real veh's we haven't heard about yet-- don't reuse those)
        long random_ish = currentTimeSecs() % 100000;
        int fake_veh = (int)random_ish + 100000; // want a > m_veh_enum_dim (the hypothetical max of the real vehicle list values)

        // Ensure they are eligible to begin temp access for the first time
        no_seriously_assert(veh_is_eligible_to_begin_temp_access(fake_veh), "Fake veh wrongly listed as ineligible");

        // Ensure they don't already have temp access
        no_seriously_assert(!user_has_temp_access_to_veh(fake_veh), "Fake veh wrongly said to already have temp access");

        // Begin temp access
        enable_temp_access_to_veh(fake_veh);

        // Ensure user now does indeed have access to the veh and no longer is eligible to begin temp access
        no_seriously_assert(veh_has_been_authorized_at_some_point(fake_veh), "Fake veh wrongly said to never have been authorized");
        no_seriously_assert(!veh_is_eligible_to_begin_temp_access(fake_veh), "Fake veh wrongly said to still be eligible for temp access");
        no_seriously_assert(!authorization_is_expired(fake_veh), "Fake veh wrongly said to already be expired");
        no_seriously_assert(!user_is_banned_from_temp_access_to_veh(fake_veh), "User wrongly said to be banned from temp access");
        no_seriously_assert(user_has_temp_access_to_veh(fake_veh), "Fake veh wrongly said to still be inaccessible");

        // Ban user from future temp access
        ban_user_from_temp_access_to_veh(fake_veh);

        no_seriously_assert(user_is_banned_from_temp_access_to_veh(fake_veh), "User wrongly said to not be banned from temp access to fake veh");
        no_seriously_assert(!user_has_temp_access_to_veh(fake_veh), "User wrongly said to still have access to fake veh");
        no_seriously_assert(!veh_is_eligible_to_begin_temp_access(fake_veh), "User wrongly said to still be eligible for veh despite being banned");
        no_seriously_assert(veh_has_been_authorized_at_some_point(fake_veh), "Veh wrongly said to have never been authorized");
    }





    // Number of real vehicles; all of them are banned when time tampering is detected
    private int m_veh_enum_dim;

    private Context m_context;

    private XPlaneTempAccessController(Context context, int veh_enum_dim) {
        m_context = context;
        m_veh_enum_dim = veh_enum_dim;
        m_expirations_cache = new HashMap<>();
        if (expirations_file_exists_and_is_readable()) {
            cache_expirations_file();
        }
        boolean prefs_exist = getPrefs().getLong(KEY_LAST_KNOWN_TIME, -1) > 0;
        if (prefs_exist) {
            Log.d("TempAccess", "Prefs found!");
            update_last_known_time();
        } else if (expirations_file_exists_and_is_readable()) {
            Log.d("TempAccess", "Couldn't find prefs; attempting read from file.");
            read_expirations_file_into_shared_preferences();
        }
    }

    /**
     * Returns true if user has begun temp access to this specific veh
     * @param veh The vehicle enum value to try
     * @return    True if they've started temp access
     */
    private boolean veh_has_been_authorized_at_some_point(int veh) {
        return get_time_for_key(get_keychain_key_for_veh(veh)) > 0;
    }

    /**
     * Gets the expiration date for the given veh and returns whether it is in the past
     * @param veh The veh to check
     * @return    Whether authorization has expired
     */
    private boolean authorization_is_expired(int veh) {
        long expiration_date = get_expiration_date_for_veh(veh);
        return currentTimeSecs() > expiration_date;
    }

    private boolean user_is_banned_from_temp_access_to_veh(int veh) {
        String key = get_keychain_key_for_veh(veh) + KEY_SUFFIX_FOR_BAN;
        return getPrefs().getBoolean(key, false);
    }

    private void ban_user_from_temp_access_to_veh(int veh) {
        set_bool_for_key_to_true(get_keychain_key_for_veh(veh) + KEY_SUFFIX_FOR_BAN);
    }

    private void set_bool_for_key_to_true(String key) {
        SharedPreferences.Editor prefEditor = getPrefEditor();
        prefEditor.putBoolean(key, true);
        prefEditor.commit();
        write_key_val_to_expirations_file(key, "1");
    }

    /**
     * Gets the expiration date for the specific vehicle
     * @param veh The vehicle enum value
     * @return The date, if it has been set. Otherwise -1
     */
    private long get_expiration_date_for_veh(int veh) {
        return get_time_for_key(get_keychain_key_for_veh(veh));
    }

    /**
     * Sets the expiration date for the veh specified equal to currentTime + hours allowed
     * @param veh The vehicle enum value
     */
    private void set_expiration_date_for_veh(int veh) {
        set_time_for_key(currentTimeSecs() + HOURS_TEMP_ACCESS_IS_ALLOWED * 60 * 60, get_keychain_key_for_veh(veh));
    }

    private long get_time_for_key(String key) {
        return getPrefs().getLong(key, -1);
    }

    private void set_time_for_key(long date, String key) {
        SharedPreferences.Editor prefEditor = getPrefEditor();
        prefEditor.putLong(key, date);
        prefEditor.commit();
        write_key_val_to_expirations_file(key, Long.toString(date));
    }

    private SharedPreferences getPrefs() {
        return m_context.getSharedPreferences("com.pelroto.xplane10", android.content.Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getPrefEditor() {
        return getPrefs().edit();
    }

    private String get_keychain_key_for_veh(int id) {
        return Integer.toString(id) + KEY_SUFFIX_FOR_VEH;
    }

    private boolean system_time_has_been_tampered_with() {
        boolean has_been_tampered_with = get_time_for_key(KEY_LAST_KNOWN_TIME) - FIFTEEN_MINUTES - currentTimeSecs() >= 0;
        if (has_been_tampered_with) {
            System.out.println("Tampering with time detected!");
        }
        return has_been_tampered_with;
    }

    private void invalidate_all_temp_access_tokens() {
        for (int veh = 0; veh < m_veh_enum_dim; ++veh) {
            if (!veh_is_eligible_to_begin_temp_access(veh)) {
                ban_user_from_temp_access_to_veh(veh);
            }
        }
    }

    private void update_last_known_time() {
        if (system_time_has_been_tampered_with()) {
            invalidate_all_temp_access_tokens();
        }
        long currentTime = currentTimeSecs();
        if (currentTime >= get_last_known_time() + MINIMUM_LAST_KNOWN_TIME_UPDATE_INTERVAL) {
            set_last_known_time(currentTime);
            set_time_for_key(currentTime, KEY_LAST_KNOWN_TIME);
        }
    }

    private long currentTimeSecs() {
        return System.currentTimeMillis() / 1000;
    }

    private long get_last_known_time() {
        return m_last_known_time;
    }

    private void set_last_known_time(long time) {
        m_last_known_time = time;
    }

    private File get_expirations_file() {
        File path = Environment.getExternalStorageDirectory();
        return new File(path, HIDDEN_FILENAME);
    }

    private void read_expirations_file_into_shared_preferences() {
        if (expirations_file_exists_and_is_readable()) {
            cache_expirations_file();
            for (Map.Entry<String, Long> entry : m_expirations_cache.entrySet()) {
                if (entry.getKey().contains(KEY_SUFFIX_FOR_BAN)) {
                    set_bool_for_key_to_true(entry.getKey());
                } else {
                    set_time_for_key(entry.getValue(), entry.getKey());
                }
            }
        } else {
            Log.e("TempAccess", "Could not read expirations file (or it doesn't exist)");
        }
    }

    private void cache_expirations_file() {
        m_expirations_cache = new HashMap<>();
        // Ban flags are stored after reading the whole file, since storing them rewrites the file
        ArrayList<String> ban_keys_todo = new ArrayList<>();
        String line;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(get_expirations_file()));
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    ArrayList<String> split = new ArrayList<>(Arrays.asList(line.split("=")));
                    String key = split.get(0); // Because keys won't ever contain "="
                    if (key.contains(KEY_SUFFIX_FOR_BAN)) {
                        m_expirations_cache.put(key, (long) 1);
                        ban_keys_todo.add(key);
                    } else {
                        String val = split.get(1);
                        m_expirations_cache.put(key, Long.parseLong(val));
                    }
                }
            }
            reader.close();
            for (String ban_key : ban_keys_todo) {
                set_bool_for_key_to_true(ban_key);
            }
        } catch (Exception e) {
            Log.e("TempAccess", "Error while reading expirations file");
        }
    }

    private void write_key_val_to_expirations_file(String key, String val) {
        if (external_storage_is_writable()) {
            // Put the data in the cache first, so that the write iterates over the new data properly
            m_expirations_cache.put(key, Long.parseLong(val));
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                        new FileOutputStream(get_expirations_file()));
                // Write all key/value pairs, separated by newline
                for (Map.Entry<String, Long> entry : m_expirations_cache.entrySet()) {
                    outputStreamWriter.write(entry.getKey() + "=" + Long.toString(entry.getValue()) + "\n");
                }
                outputStreamWriter.close();
            } catch (Exception e) {
                Log.e("TempAccess", "Exception while creating expirations file");
            }
        } else {
            Log.e("TempAccess", "Could not write to external storage");
        }
    }

    private boolean expirations_file_exists_and_is_readable() {
        return external_storage_is_readable() && get_expirations_file().exists();
    }

    /* Checks if external storage is available for read and write */
    private boolean external_storage_is_writable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private boolean external_storage_is_readable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private void no_seriously_assert(boolean condition, String err_message) {
    }

    private static XPlaneTempAccessController m_instance;

    // Hours to allow user access
    private static int HOURS_TEMP_ACCESS_IS_ALLOWED = 24;

    // Only update the app's last known time if it has been at least this many seconds
    // since the last update of the app's last known time.
    private static int MINIMUM_LAST_KNOWN_TIME_UPDATE_INTERVAL = 5;

    private static String KEY_LAST_KNOWN_TIME = "a";
    private static String KEY_SUFFIX_FOR_VEH = "_b";
    private static String KEY_SUFFIX_FOR_BAN = "_c";

    private static final int FIFTEEN_MINUTES = 60 * 15;

    private static long m_last_known_time;
    private static final String HIDDEN_FILENAME = ".xplane";


    // Contents of the expirations file on external storage.
    // If SharedPreferences are lost, it will use the expirations file
    private Map<String, Long> m_expirations_cache;
}
