/*
 * Decides whether the screen counts as on by combining the power manager's interactive state, the
 * keyguard's lock state and a daydream flag kept from system broadcasts. One shared instance comes
 * from sharedInstance; register attaches a receiver that flips the daydream flag on dream start
 * and stop, and unregister detaches it. isScreenOn is true only when the device is interactive,
 * not locked and not dreaming, unless setScreenOverrideAlwaysOn forced it on. The describe methods
 * format the same readings into log strings.
 */
package com.zenvira.library.helpers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.zenvira.library.Log;

import java.util.Locale;

public class ScreenLockHelper {
	public static final String TAG = "ScreenLockHelper";

	/**
	 * Inner class so onReceive can write the daydream flag of the enclosing instance that
	 * registered it.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null context, intent or action is ignored, and any other action leaves the flag
			// unchanged.
			if (context == null || intent == null) {
				return;
			}

			String action = intent.getAction();
			if (action == null) {
				return;
			}

			if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STARTED)) {
				Log.d(TAG, "Daydream started.");
				ScreenLockHelper.setDaydreaming(ScreenLockHelper.this, true);
			} else if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STOPPED)) {
				Log.d(TAG, "Daydream stopped.");
				ScreenLockHelper.setDaydreaming(ScreenLockHelper.this, false);
			}
		}
    }

	private static ScreenLockHelper mHelper = null;

	private boolean _screenAlwaysOn = false;
	/**
	 * Stays false until a dream-start broadcast arrives, so before register it reads false
	 * whatever the device is doing.
	 */
	private boolean _isDaydreaming = false;
	private ScreenLockHelper.ScreenReceiver _screenReceiver;

	private IntentFilter getDefaultFilters() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_DREAMING_STARTED);
		filter.addAction(Intent.ACTION_DREAMING_STOPPED);
		return filter;
	}

	private boolean isDayDreaming() {
		return _isDaydreaming;
	}

	/**
	 * A null context or missing power service reads as not interactive.
	 */
	private boolean isInteractive(Context context) {
		if (context == null) {
			return false;
		}
		PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (manager == null) {
			return false;
		}
		return manager.isInteractive();
	}

	/**
	 * Locked if the keyguard restricts input, or, below API 22, if the device is not interactive;
	 * from API 22 that second term is replaced by isDeviceLocked. Example: on API 21 with the
	 * screen off and no keyguard, the result is true.
	 */
	private boolean isScreenLocked(Context context) {
		if (context == null) {
			return false;
		}

		KeyguardManager manager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		if (manager == null) {
			return false;
		}

		boolean locked = manager.inKeyguardRestrictedInputMode();
		boolean interactive = !isInteractive(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			interactive = manager.isDeviceLocked();;
		}

		return locked || interactive;
	}

	/**
	 * Created lazily under the class lock so concurrent first calls share one instance.
	 */
	public static synchronized ScreenLockHelper sharedInstance() {
		if (mHelper == null) {
			mHelper = new ScreenLockHelper();
		}
		return mHelper;
	}

	/**
	 * The context must be non-null here; it is dereferenced before any check.
	 */
	public String describeKeyguard(Context context) {
		KeyguardManager manager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		if (manager == null) {
			return "Keyguard: error";
		}

		boolean restricted = manager.inKeyguardRestrictedInputMode();
		boolean locked = !isInteractive(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			locked = manager.isDeviceLocked();
		}

		boolean keylocked = manager.isKeyguardLocked();

		return String.format(Locale.US, "Keyguard is Restricted: %b DeviceLocked: %b KeyLocked: %b",
			restricted, locked, keylocked
		);
	}

	public String describeScreenState(Context context) {
		boolean screenOn = isScreenOn(context);
		boolean screenLocked = isScreenLocked(context);
		boolean interactive = isInteractive(context);
		boolean dayDreaming = isDayDreaming();

		return String.format(Locale.US, "Screen is On: %b Locked: %b Interactive: %b DayDreaming: %b",
			screenOn, screenLocked, interactive, dayDreaming
		);
	}

	public boolean isScreenOn(Context context) {
		// The override takes precedence over every device reading.
		if (_screenAlwaysOn) {
			return true;
		}

		boolean interaction = isInteractive(context);
		boolean keyguard = isScreenLocked(context);
		boolean daydream = isDayDreaming();
		return interaction && !keyguard && !daydream;
	}

	public void register(Context ctx) {
		if (ctx == null) {
			return;
		}

		// A second register is a no-op; the first receiver stays until unregister.
		if (_screenReceiver != null) {
			return;
		}

		IntentFilter filter = getDefaultFilters();
		// The filter holds the two dream actions, so this passes and a receiver is created.
		if (filter.countActions() > 0) {
			Log.d(TAG, "Registering ScreenReceiver.");
			_screenReceiver = new ScreenLockHelper.ScreenReceiver();
			ctx.registerReceiver(_screenReceiver, filter);
		}
	}

	public void setScreenOverrideAlwaysOn(boolean screenIsAlwaysOn) {
		_screenAlwaysOn = screenIsAlwaysOn;
	}

	static void setDaydreaming(ScreenLockHelper helper, boolean value) {
		helper._isDaydreaming = value;
	}

	/**
	 * Needs a context on which register succeeded; clearing the field lets a later register attach
	 * a fresh receiver.
	 */
	public void unregister(Context ctx) {
		if (ctx == null) {
			return;
		}

		if (_screenReceiver != null) {
			Log.d(TAG, "Unregistering ScreenReceiver.");
			ctx.unregisterReceiver(_screenReceiver);
			_screenReceiver = null;
		}
	}
}
