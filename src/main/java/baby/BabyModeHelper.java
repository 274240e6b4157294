/*
 * Reads and writes the baby-mode settings kept in the default SharedPreferences, turning
 * string-valued list preferences into ints or into positions within resource arrays. Parse
 * failures are logged and replaced by a fallback value instead of being thrown.
 */
package baby;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public abstract class BabyModeHelper {	
	public static boolean isLeftHanded(Context context) {
		SharedPreferences p = Utils.getDefaultSharedPreferences(context);
		return p.getBoolean("left_handed", false);
	}
	
	/**
	 * A null context gives false without reading preferences.
	 */
	public static boolean isIgnoringEvents(Context context) {
		if(context != null) {
			SharedPreferences p = Utils.getDefaultSharedPreferences(context);
			return p.getBoolean("ignore_events", false);
		}
		
		return false;
	}
	
	/**
	 * back_controls is stored as a string, and a value that fails to parse gives 0.
	 */
	public static int getBackControl(Context context) {
		int back = 0;
		
		try {
			SharedPreferences p = Utils.getDefaultSharedPreferences(context);
			String controls = p.getString("back_controls", "0");
			back = Integer.parseInt(controls);
		}catch(Exception e) {
			Log.e("BabySettings", "Failed to read back control value: " + e.getMessage());
		}
		
		return back;
	}

    public static void setMonitorEnabled(Context context, boolean enabled) {
        SharedPreferences p = Utils.getDefaultSharedPreferences(context);
        // apply() changes the in-memory preferences at once and writes them to disk in the
        // background.
        p.edit().putBoolean("monitor_enabled", enabled).apply();
    }

	private static String getMonitorDurationSetting(Context context) {
		SharedPreferences p = Utils.getDefaultSharedPreferences(context);
		return p.getString("monitorDuration", "5");
	}
	
	/**
	 * Returns the position of the stored monitorDuration string in the
	 * baby_monitor_durations_values array, matched case-insensitively. It returns -1 when the
	 * stored value is absent from the array.
	 */
	public static int getMonitorDurationIndex(Context context) {
		Resources r = context.getResources();
		String values[] = r.getStringArray(R.array.baby_monitor_durations_values);
		String compare = getMonitorDurationSetting(context);

        for (int i = 0; i < values.length; i++) {
			if (compare.equalsIgnoreCase(values[i])) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * An unset value takes the default "5", and text that is not an int is logged and also gives
	 * 5.
	 */
	public static int getMonitorDuration(Context context) {
		int back = 0;
		
		try {
			String duration = getMonitorDurationSetting(context);
			back = Integer.parseInt(duration);
		}catch(Exception e) {
			Log.e("BabySettings", "Failed to read duration value: " + e.getMessage());
			return 5;
		}
		
		return back;
	}
	
	private static String getMonitorRestartsSetting(Context context) {
		SharedPreferences p = Utils.getDefaultSharedPreferences(context);
		return p.getString("monitorRestarts", "0");
	}
	
	/**
	 * Unset or unparsable values give 0.
	 */
	public static int getMonitorRestarts(Context context) {
		int back = 0;
		
		try {
			String restarts = getMonitorRestartsSetting(context);
			back = Integer.parseInt(restarts);
		}catch(Exception e) {
			Log.e("BabySettings", "Failed to read max restart value: " + e.getMessage());
		}
		
		return back;
	}
	
	/**
	 * Uses the same lookup as getMonitorDurationIndex, against baby_monitor_restarts_values; -1
	 * when the stored string is not listed.
	 */
	public static int getMonitorRestartsIndex(Context context) {
		Resources r = context.getResources();
		String values[] = r.getStringArray(R.array.baby_monitor_restarts_values);
		String compare = getMonitorRestartsSetting(context);
	
        for (int i = 0; i < values.length; i++) {
			if (compare.equalsIgnoreCase(values[i])) {
				return i;
			}
		}
		
		return -1;
	}

}
