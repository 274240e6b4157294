/*
 * Wraps one EngineBroadcastListener in a BroadcastReceiver tied to a set of engine action strings.
 * Callers build it through newReceiver, optionally with their own filter, then pair startListening
 * with stopListening to register and unregister it.
 */
package com.zenvira.whitenoise.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Forwards engine broadcasts to a single listener. Registration goes through LocalBroadcastManager
 * rather than the system Context.
 */
public class EngineBroadcastReceiver extends BroadcastReceiver {
	
	public static final String TAG = "EngineBroadcastReceiver";
	
	public interface EngineBroadcastListener {
		public void onReceiveEngineBroadcast(Context context, Intent intent);
	}
	
	private EngineBroadcastListener mListener;
	private IntentFilter mFilters;
	
	/**
	 * A null filter falls back to getDefaultFilters(); a null listener is accepted and makes
	 * onReceive do nothing.
	 */
	protected EngineBroadcastReceiver(EngineBroadcastListener listener, IntentFilter filters) {
		super();
		mListener = listener;
		mFilters = filters;
		if (mFilters==null) {
			mFilters = getDefaultFilters();
		}
	}
	
	/**
	 * Builds a new IntentFilter on each call, so changing one receiver's filter does not affect
	 * any other.
	 */
	public static IntentFilter getDefaultFilters() {
		IntentFilter filters = new IntentFilter();
		filters.addAction("INIT_COMPLETE");
		filters.addAction("INIT_UPDATE");
		filters.addAction("REFRESH_VIEWS");
		filters.addAction("EVENT_SCHEDULER_UPDATE");
		filters.addAction("BEGIN_AUDIO_INTERRUPTION");
		filters.addAction("END_AUDIO_INTERRUPTION");
		filters.addAction("CATEGORY_CHANGE");
		filters.addAction("ERROR_AUDIO_FAIL");
		filters.addAction("ERROR_AUDIO_SUPPRESSED");
		filters.addAction("ERROR_MISSING_SOUNDS");
		filters.addAction("EXIT_APP");
		filters.addAction("ALARM_START");
		filters.addAction("ALARM_STOP");
		filters.addAction("com.zenvira.library.PURCHASES_UPDATED");
		return filters;
	}
	
	public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener) {
		return newReceiver(listener, null);
	}
	
	public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener, IntentFilter filters) {
		return new EngineBroadcastReceiver(listener, filters); 
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with no action are dropped; every other delivered intent goes to the listener as
		// it arrived.
		if (intent.getAction() == null) return;
		if (mListener!=null) {
			mListener.onReceiveEngineBroadcast(context, intent);
		}
	}
	
	public void startListening(Context context) {
		// stopListening must be called with a context resolving to the same LocalBroadcastManager instance that
		// was used here, or the registration stays behind.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, mFilters);
	}
	
	public void stopListening(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}
