package com.pelroto.x_plane10;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class XPlanePreferences {
	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * instance.
	 */
	private static volatile XPlanePreferences m_instance = null; // Singleton instance
	private final SharedPreferences m_preferences; // x-plane preferences
	private final SharedPreferences.Editor m_editor; // x-plane preferences editor

	// Only to be called using getInstance(Context)
	private XPlanePreferences(Context context) {
		m_preferences = context.getSharedPreferences("XPlanePreferences", Context.MODE_PRIVATE);
		// One editor is shared by every caller, so writes from anywhere collect here until
		// flush().
		m_editor = m_preferences.edit();
	}

	// Instantiate an instance of the XPlanePreferences if it doesn't already exist
	// and returns that instance
	public static XPlanePreferences getInstance(Context context) {
		if (m_instance == null) {
			synchronized (XPlanePreferences.class) {
				// The second check under the lock stops two threads that both saw null from
				// creating two instances. The context is used only on the first call and later
				// calls ignore it.
				if (m_instance == null) {
					m_instance = new XPlanePreferences(context);
				}
			}
		}
		return m_instance;
	}

	// Clear a single key
	void clear_key(String key) {
		m_editor.remove(key);
	}

	// Check if a key is contained in the preferences
	boolean contains(String key) {
		return m_preferences.contains(key);
	}

	// Dumps the contents of the xplane prefs for logging purposes
	String dump_prefs() {
		String dump = "";

		try {
			// Get all of the preferences
			Map<String, ?> all = m_preferences.getAll();
			dump = "[Dumped preferences]\n";

			// Loop through each key and append the key and value
			for (Map.Entry<String, ?> x : all.entrySet()) {
				dump = dump + "\t" + x.getKey() + " : " + x.getValue().toString() + "\n";
			}
		} catch (Throwable exception) {
			// Any throw while building drops the partial dump and returns an empty string.
			dump = "";
		}

		// Return what we built
		return dump;
	}

	// Apply the pending edits
	void flush() {
		// apply() commits asynchronously. Reads made before this call do not see the pending
		// writes.
		m_editor.apply();
	}

	// Attempt to read a boolean from the preferences and return a default value if
	// read fails
	boolean read_bln(String key, boolean default_value) {
		try {
			// A key stored with a different type throws ClassCastException here, which yields the
			// default.
			return m_preferences.getBoolean(key, default_value);
		} catch (Throwable exception) {
			return default_value;
		}
	}

	// Attempts to read a double from the preferences and return a default value if
	// read fails
	double read_dob(String key, double default_value) {
		try {
			// Doubles are kept as floats, so a written 0.1 reads back as 0.10000000149011612.
			return m_preferences.getFloat(key, (float) default_value);
		} catch (Throwable exception) {
			return default_value;
		}
	}

	// Attempts to read a float from the preferences and return a default value if
	// read fails
	float read_flt(String key, float default_value) {
		try {
			return m_preferences.getFloat(key, default_value);
		} catch (Throwable exception) {
			return default_value;
		}
	}

	// Attempts to read an integer from the preferences and return a default value
	// if read fails
	int read_int(String key, int default_value) {
		try {
			return m_preferences.getInt(key, default_value);
		} catch (Throwable exception) {
			return default_value;
		}
	}

	// Attempts to read a string from the preferences and return a default value if
	// read fails
	String read_str(String key, String default_value) {
		try {
			return m_preferences.getString(key, default_value);
		} catch (Throwable exception) {
			return default_value;
		}
	}

	// Write boolean to preferences
	void write_bln(String key, boolean value) {
		m_editor.putBoolean(key, value);
	}

	// Write double to preferences
	void write_dob(String key, double value) {
		m_editor.putFloat(key, (float) value);
	}

	// Write float to preferences
	void write_flt(String key, float value) {
		m_editor.putFloat(key, value);
	}

	// Write int to preferences
	void write_int(String key, int value) {
		m_editor.putInt(key, value);
	}

	// Write str to preferences
	void write_str(String key, String value) {
		m_editor.putString(key, value);
	}
}
