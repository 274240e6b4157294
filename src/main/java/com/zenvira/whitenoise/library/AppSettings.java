package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

/**
 * Simple class for storing and fetching various application settings.
 */
public class AppSettings
{		
	public static final String TAG = "AppSettings";
	public static final String KEY_SOUND_VOLUME = "sound_volume";
	public static final String KEY_SOUND_BALANCE = "sound_balance";
	public static final String KEY_SOUND_PITCH = "sound_pitch";
	public static final String KEY_LAST_VERSION = "lastversion"; 
	public static final String KEY_LAST_VERSION_NAME = "lastversionname"; 
	public static final String KEY_THREADED_PLAYBACK = "threadedPlayback2"; 
	public static final String KEY_BUFFER_SIZE = "bufferSize_str3"; 
	public static final String KEY_CROSSFADE_VOLUME = "crossFadeVolume";
	public static final String KEY_BACKGROUND_AUDIO = "background_audio";
	public static final String KEY_AUTOPLAY_AUDIO = "autoplay_audio";
	public static final String KEY_DISABLE_REMOTE_CONTROLS = "disable_remote_controls";
	public static final String KEY_ALLOW_PLAY_CONTROL = "allow_play_control";
	public static final String KEY_IGNORE_EVENTS = "ignore_events";	
	public static final String KEY_PREVIOUS_RINGMODE = "prev_ringer_mode";
	public static final String KEY_PREVIOUS_RINGMODE_SILENT = "prev_ringer_silent";
	public static final String KEY_PREVIOUS_RING_VOLUME = "prev_ring_volume";
	public static final String KEY_PREVIOUS_NOTIFICATION_VOLUME = "prev_note_volume";
	public static final String KEY_PREVIOUS_NOTIFICATION_FILTER = "prev_note_filter";
	public static final String KEY_LOOP_PLAYLIST = "loop_playlist";	
	public static final String KEY_BATTERY_SAVER = "battery_saver";	
	public static final String KEY_SOUNDLIST = "soundlist";
	public static final String KEY_ENGINE_PLAYING = "engine_playing";
	
	protected Context mContext;	
	protected SharedPreferences mSharedPrefs;
	private static AppSettings gAppSettings = null;

	/**
	 * Acquire a static instance of AppSettings class.
	 * @param context Context used to create the instance on first call
	 * @return The shared AppSettings instance
	 */
	public static AppSettings sharedInstance(Context context)
	{
		// The first caller's context wins; later calls return the same instance whatever context
		// they pass. There is no locking, so two threads racing on the first call could each build
		// one.
		if ( gAppSettings == null )
			gAppSettings = new AppSettings(context);
		return gAppSettings;
	}
	
	/**
	 * Create an instance of AppSettings.
	 * @param context Application Context
	 */
	protected AppSettings(Context context)
	{
		// A null context would otherwise fail later on the getApplicationContext call; rejecting
		// it here gives a clear message.
		if ( context == null )
			throw new IllegalArgumentException("Context must not be null.");
		
		// Keeping the application context rather than the caller's avoids holding an Activity
		// alive for as long as this static singleton lives.
		mContext = context.getApplicationContext();
		mSharedPrefs = Utils.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Determines if a key has been saved or previously set.
	 * @param key Unique identifier string
	 * @return True if the key exists in shared prefs.
	 */
	public boolean containsKey(String key)
	{
		// Only this method guards against missing prefs; the getters fall back to the default
		// through their catch, and the setters would throw.
		if ( mSharedPrefs == null)
			return false;
				
		return mSharedPrefs.contains(key);
	}
	
	/**
	 * Read a boolean from shared prefs.
	 * @param key Unique identifier string
	 * @param defValue A default value to return if the key has not been set yet.
	 */
	public boolean getBooleanForKey(String key,boolean defValue)
	{
		try
		{
			// A stored value of another type makes SharedPreferences throw ClassCastException;
			// that is caught here and the default returned instead.
			return mSharedPrefs.getBoolean(key,defValue);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Failed to read boolean: " + e.getMessage());
		}
		
		return defValue;
	}

	/**
	 * Read a float from shared prefs.
	 * @param key Unique identifier string
	 * @param defValue A default value to return if the key has not been set yet.
	 */
	public float getFloatForKey(String key,float defValue)
	{
		try
		{
			return mSharedPrefs.getFloat(key,defValue);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Failed to read float: " + e.getMessage());
		}
		
		return defValue;
	}

	/**
	 * Read an integer from shared prefs.
	 * @param key Unique identifier string
	 * @param defValue A default value to return if the key has not been set yet.
	 */
	public int getIntForKey(String key,int defValue)
	{
		try
		{
			return mSharedPrefs.getInt(key,defValue);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Failed to read int: " + e.getMessage());
		}
		
		return defValue;
	}

	/**
	 * Read a long value from shared prefs.
	 * @param key Unique identifier string
	 * @param defValue A default value to return if the key has not been set yet.
	 */
	public long getLongForKey(String key,long defValue)
	{
		try
		{
			return mSharedPrefs.getLong(key, defValue);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Failed to read long: " + e.getMessage());
		}
		
		return defValue;
	}
	
	/**
	 * Read a string from shared prefs.
	 * @param key Unique identifier string
	 */
	public String getStringForKey(String key)
	{
		// A missing key yields null through this overload.
		return getStringForKey(key,null);
	}
	
	/**
	 * Read a string from shared prefs.
	 * @param key Unique identifier string
	 * @param defValue A default value to return if the key has not been set yet.
	 */
	public String getStringForKey(String key,String defValue)
	{
		try
		{
			return mSharedPrefs.getString(key,defValue);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Failed to read string: " + e.getMessage());
		}
		return defValue;	
	}

	/**
	 * Remove a key from shared prefs.
	 * @param key Unique identifier string
	 */
	public void removeKey(String key)
	{
		// apply() writes to memory at once and to disk in the background, so a read straight after
		// sees the new value but a crash before the flush can lose it.
		mSharedPrefs.edit().remove(key).apply();
	}
	
	/**
	 * Write a boolean to shared prefs.
	 * @param key Unique identifier string
	 */
	public void setBooleanForKey(String key,boolean value)
	{		
		// Each setter opens its own editor, so several settings changed in a row are committed one
		// by one rather than as a single transaction.
		mSharedPrefs.edit().putBoolean(key, value).apply();
	}
	
	/**
	 * Write a float to shared prefs.
	 * @param key Unique identifier string
	 */
	public void setFloatForKey(String key,float value)
	{
		mSharedPrefs.edit().putFloat(key, value).apply();
	}

	/**
	 * Write an integer to shared prefs.
	 * @param key Unique identifier string
	 */
	public void setIntForKey(String key,int value)
	{
		mSharedPrefs.edit().putInt(key,value).apply();
	}

	/**
	 * Write a long integer to shared prefs.
	 * @param key Unique identifier string
	 */
	public void setLongForKey(String key,long value)
	{
		mSharedPrefs.edit().putLong(key,value).apply();
	}
	
	/**
	 * Write a string to shared prefs.
	 * @param key Unique identifier string
	 */
	public void setStringForKey(String key,String value)
	{
		mSharedPrefs.edit().putString(key, value).apply();
	}

	
}
