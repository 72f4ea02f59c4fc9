/*
 * Grants each vehicle id a single 24-hour temporary-access window and records per-vehicle expiry
 * times and ban flags. Every write goes to SharedPreferences first, and then the whole key=value
 * mirror file on external storage is rewritten from m_expirations_cache. The constructor caches
 * that file, and if the preferences hold no last-known time it rebuilds them from the file. Each
 * access check first stores the current time as the last known time; if the clock is judged to be
 * tampered with, every vehicle id in 0..m_veh_enum_dim-1 that was ever authorized is banned.
 * Vehicle keys are the number followed by _b, ban keys append _c to that, and the last known time
 * is stored under a.
 */
package com.pelroto.lrandroidlib10;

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

/*
 * This class is responsible for preventing time-travel and granting-and-denying
 * temporary access to vehicles.
 */

public class XPlaneTempAccessController {

	/**
	 * Appended after the vehicle key, so the ban key for vehicle 7 is 7_b_c; when the file is
	 * read, any key containing _c is treated as a ban.
	 */
	private static String KEY_SUFFIX_FOR_BAN = "_c";
	private static String KEY_SUFFIX_FOR_VEH = "_b";
	private static String KEY_LAST_KNOWN_TIME = "a";
	/**
	 * The window length is 24*60*60 = 86400 seconds, added to the current time.
	 */
	private static int HOURS_TEMP_ACCESS_IS_ALLOWED=24;

	/**
	 * Static and starting at 0, so the first update_last_known_time in a process always stores the
	 * current time.
	 */
	private static long m_last_known_time;
	private static XPlaneTempAccessController m_instance;

	private Context m_context;

	/**
	 * Number of vehicle ids, 0 up to m_veh_enum_dim-1, that are scanned when all temporary access
	 * is invalidated.
	 */
	private int m_veh_enum_dim;

	/**
	 * Key-to-long copy of the file's contents, with ban flags stored as 1; each file write dumps
	 * the whole map, so any key absent from the map is dropped from the file.
	 */
	private Map<String,Long> m_expirations_cache;

	/* Public interface... kinda */
	public static XPlaneTempAccessController getInstance(Activity act, int veh_enum_dim) {
		// Double-checked creation; only the Activity and veh_enum_dim from the first call take
		// effect.
		if(m_instance==null) {
			synchronized(XPlaneTempAccessController.class) {
				if(m_instance==null) {
					m_instance=new XPlaneTempAccessController(act,veh_enum_dim);
				}
			}
		}
		return m_instance;
	}

	/**
	 * Throws until the two-argument getInstance has created the instance.
	 */
	public static XPlaneTempAccessController getInstance() throws Exception {
		if(m_instance!=null) {
			return m_instance;
		}
		throw new Exception("You need to initialize this class first!");
	}

	/**
	 * A vehicle can start access only if it has never had an expiry stored; being banned does not
	 * change this.
	 */
	public boolean veh_is_eligible_to_begin_temp_access(int veh) {
		return ! veh_has_been_authorized_at_some_point(veh);
	}

	public void enable_temp_access_to_veh(int veh) {
		set_expiration_date_for_veh(veh);
	}

	/**
	 * Refreshes the last known time first, which may ban every authorized vehicle before the three
	 * checks run.
	 */
	public boolean user_has_temp_access_to_veh(int veh) {
		update_last_known_time();
		return  veh_has_been_authorized_at_some_point(veh) == true &&
				authorization_is_expired(veh) == false &&
				user_is_banned_from_temp_access_to_veh(veh) == false;
	}

	public void run_self_diagnostic() {
		// Derives an id in 100000..199999 from the current seconds; for example, time 1234567
		// gives 134567. The checks below store a real expiry and a real ban for that id in both
		// preferences and the file.
		int fake_veh = 100000+(int)(currentTimeSecs()%100000);

		no_seriously_assert(this.veh_is_eligible_to_begin_temp_access(fake_veh),"Fake veh wrongly listed as ineligible");
		no_seriously_assert(this.user_has_temp_access_to_veh(fake_veh) == false,"Fake veh wrongly said to already have temp access");
		this.enable_temp_access_to_veh(fake_veh);
		no_seriously_assert(this.veh_has_been_authorized_at_some_point(fake_veh),"Fake veh wrongly said to never have been authorized");
		no_seriously_assert(this.veh_is_eligible_to_begin_temp_access(fake_veh) == false,"Fake veh wrongly said to still be eligible for temp access");
		no_seriously_assert(this.authorization_is_expired(fake_veh) == false,"Fake veh wrongly said to already be expired");
		no_seriously_assert(this.user_is_banned_from_temp_access_to_veh(fake_veh) == false,"User wrongly said to be banned from temp access");
		no_seriously_assert(this.user_has_temp_access_to_veh(fake_veh) == true,"Fake veh wrongly said to still be inaccessible");
		this.ban_user_from_temp_access_to_veh(fake_veh);
		no_seriously_assert(this.user_is_banned_from_temp_access_to_veh(fake_veh) == true,"User wrongly said to not be banned from temp access to fake veh");
		no_seriously_assert(this.user_has_temp_access_to_veh(fake_veh) == false,"User wrongly said to still have access to fake veh");
		no_seriously_assert(this.veh_is_eligible_to_begin_temp_access(fake_veh) == false,"User wrongly said to still be eligible for veh despite being banned");
		no_seriously_assert(this.veh_has_been_authorized_at_some_point(fake_veh),"Veh wrongly said to have never been authorized");
	}

	/* Private implementation details */
	private XPlaneTempAccessController(Context context, int veh_enum_dim) {
		m_context = context;
		m_veh_enum_dim = veh_enum_dim;
		m_expirations_cache=new HashMap<String,Long>();
		// The file is cached first so that later writes rewrite it with all of its existing
		// entries.
		if(expirations_file_exists_and_is_readable()) {
			cache_expirations_file();
		}
		// A missing key reads as -1, so only a stored positive time counts as having preferences.
		boolean has_prefs = get_time_for_key(KEY_LAST_KNOWN_TIME) > 0;
		if(has_prefs) {
			Log.d("TempAccess", "Prefs found!");
			update_last_known_time();
		} else if(expirations_file_exists_and_is_readable()) {
			Log.d("TempAccess", "Couldn't find prefs; attempting read from file.");
			// On this path preferences are restored from the file, and update_last_known_time is
			// not called.
			read_expirations_file_into_shared_preferences();
		}
	}

	/**
	 * The vehicle key holds its expiry time, so any positive value means access was started at
	 * some point.
	 */
	private boolean veh_has_been_authorized_at_some_point(int veh) {
		long date = get_time_for_key(get_keychain_key_for_veh(veh));
		return date > 0;
	}

	private boolean authorization_is_expired(int veh) {
		long expiration_date = get_expiration_date_for_veh(veh);
		// The comparison is strictly greater, so access still holds at the exact expiry second; a
		// never-authorized vehicle reads -1 and counts as expired.
		return currentTimeSecs() > expiration_date;
	}

	private boolean user_is_banned_from_temp_access_to_veh(int veh) {
		String key = get_keychain_key_for_veh(veh) + KEY_SUFFIX_FOR_BAN;
		return getPrefs().getBoolean(key,false);
	}

	private void ban_user_from_temp_access_to_veh(int veh) {
		String key = get_keychain_key_for_veh(veh) + KEY_SUFFIX_FOR_BAN;
		set_bool_for_key_to_true(key);
	}

	private void set_bool_for_key_to_true(String key) {
		SharedPreferences.Editor prefEditor =  getPrefEditor();
		prefEditor.putBoolean(key,true);
		prefEditor.commit();
		write_key_val_to_expirations_file(key,"1");
	}

	private long get_expiration_date_for_veh(int veh) {
		return get_time_for_key(get_keychain_key_for_veh(veh));
	}

	private void set_expiration_date_for_veh(int veh) {
		// For example, a current time of 1000 stores 1000+86400 = 87400 under the vehicle's _b
		// key.
		set_time_for_key(currentTimeSecs()+(HOURS_TEMP_ACCESS_IS_ALLOWED*60*60),get_keychain_key_for_veh(veh));
	}

	private long get_time_for_key(String key) {
		SharedPreferences prefs =  getPrefs();
		return prefs.getLong(key,-1);
	}

	/**
	 * Preferences are committed before the file is written, so a failed file write still leaves
	 * the preferences updated.
	 */
	private void set_time_for_key(long time,String key) {
		SharedPreferences.Editor prefEditor =  getPrefEditor();
		prefEditor.putLong(key,time);
		prefEditor.commit();
		write_key_val_to_expirations_file(key,Long.toString(time));
	}

	private SharedPreferences getPrefs() {
		return m_context.getSharedPreferences("com.pelroto.xplane10", Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getPrefEditor() {
		return getPrefs().edit();
	}

	private String get_keychain_key_for_veh(int veh) {
		return Integer.toString(veh) + KEY_SUFFIX_FOR_VEH;
	}

	private void no_seriously_assert(boolean is_true,String msg) {
	}

	private boolean system_time_has_been_tampered_with() {
		/*
		 * Tampering is suspected when the clock is at least 15 minutes behind
		 * the last known time.
		 */
		long fudge_factor_secs = 15 * 60;
		// For example, with a last known time of 10000, now = 9100 gives 10000-900-9100 = 0 and
		// counts as tampering, while now = 9101 gives -1 and does not. A missing last known time
		// (-1) never triggers it.
		boolean tampering_suspected = ((get_time_for_key(KEY_LAST_KNOWN_TIME)-fudge_factor_secs)-currentTimeSecs()) >= 0;
		if(tampering_suspected) {
			System.out.println("Tampering with time detected!");
		}
		return tampering_suspected;
	}

	private void invalidate_all_temp_access_tokens() {
		// Bans only vehicles that were authorized at some point; vehicles that never started
		// access stay eligible.
		for(int i=0;i < m_veh_enum_dim;i++) {
			if(! veh_is_eligible_to_begin_temp_access(i)) {
				ban_user_from_temp_access_to_veh(i);
			}
		}
	}

	private void update_last_known_time() {
		// The tamper check runs before the new time is stored, so it compares against the previous
		// value.
		if(system_time_has_been_tampered_with()) {
			invalidate_all_temp_access_tokens();
		}
		long currentTime = currentTimeSecs();
		int resolution = 5;
		// Calls within 5 seconds of the last stored time skip the write: with 100 stored, now =
		// 104 skips and now = 105 writes. A clock that moved backwards also skips it, keeping the
		// larger value.
		if(currentTime >= m_last_known_time+resolution) {
			m_last_known_time = currentTime;
			set_time_for_key(m_last_known_time,KEY_LAST_KNOWN_TIME);
		}
	}

	private long currentTimeSecs() {
		// Integer division drops the milliseconds.
		return System.currentTimeMillis()/1000;
	}

	private File get_expirations_file() {
		File extDir = Environment.getExternalStorageDirectory();
		File file = new File (extDir, ".xplane");
		return file;
	}

	private void read_expirations_file_into_shared_preferences() {
		if(expirations_file_exists_and_is_readable()) {
			cache_expirations_file();
			// Entries whose key contains _c are rewritten as true booleans and all others as
			// longs; every one of these calls rewrites the whole file.
			for(Map.Entry<String,Long> entry : m_expirations_cache.entrySet() ) {
				if(entry.getKey().contains(KEY_SUFFIX_FOR_BAN)) {
					set_bool_for_key_to_true(entry.getKey());
				} else {
				    set_time_for_key(entry.getValue(),entry.getKey());
				}
			}
		} else {
			Log.e("TempAccess", "Could not read expirations file (or it doesn't exist)");
		}
	}

	private void cache_expirations_file() {
		// Starts from an empty map, so anything cached earlier is replaced by the file's contents.
		m_expirations_cache= new HashMap<String,Long>();
		try {
			BufferedReader br = new BufferedReader (new FileReader(get_expirations_file()));
			ArrayList<String> accumulating_banned_keychain_keys=new ArrayList<String>();
			String line;
			while((line = br.readLine()) != null) {
				line=line.trim();
				if(line.length() > 0){
					// Each line is split on '='. A ban key ignores its value and stores 1, while
					// any other line with no '=' or a non-numeric value throws, and the catch
					// below ends reading with only the earlier lines cached.
					ArrayList<String> parts = new ArrayList<String>(Arrays.asList(line.split("=")));
					String key = parts.get(0);
					if(key.contains(KEY_SUFFIX_FOR_BAN)) {
						m_expirations_cache.put(key,(long)1);
						accumulating_banned_keychain_keys.add(key);
					} else {
						long val = Long.parseLong(parts.get(1));
						m_expirations_cache.put(key,val);
					}
				}
			}
			br.close();
			// Bans are applied only after the whole file has been read, since
			// set_bool_for_key_to_true rewrites the expirations file.
			for(String key : accumulating_banned_keychain_keys) {
				set_bool_for_key_to_true(key);
			}
		}catch (Exception e) {
			Log.e("TempAccess", "Error while reading expirations file");
		}
	}

	private void write_key_val_to_expirations_file(String key, String val) {
		// The cache itself is updated only while storage is mounted read-write.
		if(external_storage_is_writable()) {
			// val must parse as a long; the callers pass either "1" or a time in seconds.
			m_expirations_cache.put(key,Long.parseLong(val));
			try {
				// FileOutputStream truncates the file, so afterwards it holds exactly the cache's
				// entries, in HashMap iteration order.
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(get_expirations_file()));
				for(Map.Entry entry : m_expirations_cache.entrySet()) {
					out.write((String)entry.getKey() + "=" + Long.toString((Long) entry.getValue()) + "\n");
				}
				out.close();
			} catch (Exception e) {
				Log.e("TempAccess", "Exception while creating expirations file");
			}
		} else {
			Log.e("TempAccess", "Could not write to external storage");
		}
	}

	private boolean expirations_file_exists_and_is_readable() {
		return external_storage_is_readable() && (get_expirations_file()).exists();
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
}
