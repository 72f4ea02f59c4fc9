/*
 * Wraps one private SharedPreferences file in a process-wide singleton, with typed read and write
 * helpers and a text dump. Every write goes into one shared Editor and stays staged there until
 * flush applies it, so the read methods return the stored values, not the staged ones, until flush
 * has run.
 */
package com.pelroto.lrandroidlib10;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class XPlanePreferences
{
    private SharedPreferences m_preferences;
    /**
     * Created once in the constructor and reused by every write_ method, so edits from any caller
     * pile up in it until the next flush.
     */
    private SharedPreferences.Editor m_editor;
    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile XPlanePreferences m_instance;

    private XPlanePreferences(Context context)
    {
        m_preferences = context.getSharedPreferences("XPlanePreferences", Context.MODE_PRIVATE);
        m_editor = m_preferences.edit();
    }

    /**
     * Singleton for prefs operations on whatever thread.
     */
    public static XPlanePreferences getInstance(Context context)
    {
        // Singleton. Useful because this way we can use it a lot on different tasks.
        if (m_instance == null)
        {
            synchronized (XPlanePreferences.class)
            {
                if (m_instance == null)
                    m_instance = new XPlanePreferences(context);
            }
        }

        return m_instance;
    }

    void flush()
    {
        // apply updates the in-memory values at once and writes to disk in the background without
        // reporting errors.
        m_editor.apply();
    }

    boolean contains(String name)
    {
        return m_preferences.contains(name);
    }

    void write_bln(String name, boolean value)
    {
        m_editor.putBoolean(name, value);
    }

    void write_int(String name, int value)
    {
        m_editor.putInt(name, value);
    }

    void write_flt(String name, float value)
    {
        m_editor.putFloat(name, value);
    }

    void write_dob(String name, double value)
    {
        // Doubles are narrowed to float, so 0.1 stored here comes back from read_dob as
        // 0.10000000149011612.
        m_editor.putFloat(name, (float) value);
    }

    void write_str(String name, String value)
    {
        m_editor.putString(name, value);
    }

    boolean read_bln(String name, boolean default_value)
    {
        return m_preferences.getBoolean(name, default_value);
    }

    int read_int(String name, int default_value)
    {
        return m_preferences.getInt(name, default_value);
    }

    float read_flt(String name, float default_value)
    {
        return m_preferences.getFloat(name, default_value);
    }

    double read_dob(String name, double default_value)
    {
        // Reads the key as a float, so it pairs only with keys written by write_dob or write_flt.
        return m_preferences.getFloat(name, (float) default_value);
    }

    String read_str(String name, String default_value)
    {
        return m_preferences.getString(name, default_value);
    }

    String dump_prefs()
    {
        Map<String, ?> all_prefs = m_preferences.getAll();
        String return_value = "[Dumped preferences]\n";

        // Each entry adds one tab-indented "key : value" line after the header, so an empty file
        // yields just the header line.
        for (Map.Entry<String, ?> pref : all_prefs.entrySet())
            return_value += "\t" + pref.getKey() + " : " + pref.getValue().toString() + "\n";

        return return_value;
    }
}
