/*
 * Static helpers used elsewhere in the app: string reversal, assembly of a fixed string, the
 * device ANDROID_ID, a reflective lookup of the running activity, the OBB folder path, and two
 * ways to run work on the UI thread and block until it finishes. Both blocking runners wrap the
 * work in a FutureTask and share await, which turns any interruption or failure into a
 * RuntimeException.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class XPlaneUtils {

	/**
	 * Walks from the last character to the first, so "abc" yields "cba" and an empty string yields
	 * "".
	 */
	static String reverse_string(String string) {
		String inverted_string = "";
		for (int i = string.length() - 1; i >= 0; i--) {
			inverted_string += string.charAt(i);
		}
		return inverted_string;
	}
	
	/**
	 * Concatenates eight fixed pieces, with every second piece passed through reverse_string
	 * first.
	 */
	static String get_the_doo_dad() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgztON5r5I" +
				reverse_string("e7HL7vyM6mFXIdKNleAdefINy7aIQ0K7GIrxSMrHxPhnBDRC0jX9v") +
				"gpNDmXCXvrLKAeYAOkip0nBlJ/jXfv/8Gfg+RwB1kyKwsEn7F6UwY" +
				reverse_string("gRQRt3aq8s+8IWpvLyc7FtpBMm3P4Hs05yX0KHDgoJ/eM3eXzqVgv") +
				"TlfQmtH9BdtAkE4JZYd3RpxIeRUwwxqnyst8VTZhQ2bUfoL9cL5kK" +
				reverse_string("UYacBqP7s8xGv5mQWHZ6RwPiAbNNltJWT7+0RNzeQK1VSEAXOBRPg") +
				"2zh0esnI2azobQKNM7GBIpjU/suZshg+UhpotyZhLZ4wXuIQKqz9A" +
				reverse_string("BAQADIwgnmG/39h7eqvRR");
	}
	
	/**
	 * Reads Settings.Secure.ANDROID_ID through the application context held by XPlaneApplication.
	 */
	static String mmo_uuid() {
		return Settings.Secure.getString(XPlaneApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Reads the hidden mActivities map of ActivityThread by reflection and returns the activity of
	 * the first record whose paused flag is false. It returns null when the map is null or every
	 * record is paused, and throws if the framework's field names differ.
	 */
	@SuppressWarnings("unchecked")
	static Activity getActivity() throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException  {
		Class activityThreadClass = Class.forName("android.app.ActivityThread");
		Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
		Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
		activitiesField.setAccessible(true);
		Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
		if(activities == null)
			return null;
		for (Object activityRecord : activities.values()) {
			Class activityRecordClass = activityRecord.getClass();
			Field pausedField = activityRecordClass.getDeclaredField("paused");
			pausedField.setAccessible(true);
			if (!pausedField.getBoolean(activityRecord)) {
				Field activityField = activityRecordClass.getDeclaredField("activity");
				activityField.setAccessible(true);
				return (Activity) activityField.get(activityRecord);
			}
		}
		return null;
	}

	/**
	 * The app's OBB folder, the raw path the engine mounts its OBB from.
	 */
	static String getRawObbPath() {
		return XPlaneApplication.getContext().getObbDir().getAbsolutePath();
	}

	/**
	 * Runs the call on the activity's UI thread and waits for its result. runOnUiThread runs it
	 * directly when the caller is already on that thread.
	 */
	static <T> T runOnUiThreadBlocking(Activity activity, Callable<T> call) {
		// The FutureTask carries the Callable's result or exception back to the waiting caller.
		FutureTask<T> task = new FutureTask<>(call);
		activity.runOnUiThread(task);
		return await(task);
	}

	/**
	 * Runs the work on the main thread and waits until it is done; directly when already there.
	 */
	static void runOnUiThreadBlocking(Runnable work) {
		FutureTask<Void> task = new FutureTask<>(work, null);
		// On the main thread the task runs inline, because posting it and then waiting would block
		// the very thread that must run it.
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			new Handler(Looper.getMainLooper()).post(task);
		await(task);
	}

	/**
	 * get blocks until the task finishes; ExecutionException wraps whatever the work threw.
	 */
	private static <T> T await(FutureTask<T> task) {
		try {
			return task.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}
	}
}
