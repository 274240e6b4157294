/*
 * Keeps the splash screen up until the white noise engine reports that it is initialized. onStart
 * registers for engine broadcasts and seeds the ready flag from the engine's current state, so an
 * initialization that finished earlier is not missed; onStop unregisters. INIT_COMPLETE marks the
 * app ready, and INIT_UPDATE shows its message as the progress text.
 */
package com.zenvira.whitenoise.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.Log;
import com.zenvira.library.views.SplashActivity;

@SuppressLint("CustomSplashScreen")
public class WhiteNoiseSplashActivity extends SplashActivity implements EngineBroadcastReceiver.EngineBroadcastListener {

    //Broadcast listener for engine broadcasts.
    private EngineBroadcastReceiver _engineReceiver;

    public WhiteNoiseSplashActivity() {
        super();
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with a null or empty action are ignored.
        if (action == null || action.length() == 0) {
            return;
        }

        if("INIT_COMPLETE".equals(action)) {
            Log.i("SplashActivity", "Splash received INIT_COMPLETE. Launching MainActivity...");

            setAppReady(true);

        } else if("INIT_UPDATE".equals(action)) {

            String message = intent.getStringExtra("init_message");

            if(message == null || message.length() == 0) {
                // Falls back to the warming-up string when the update carries no message or an
                // empty one.
                message = getString(R.string.init_warming_up);
            }

            setProgressText(message);
        }
    }

    @Override
    protected void onStart() {

        _engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        _engineReceiver.startListening(this);

        //Check if the engine is already initialized.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        setAppReady(engine.isInitialized());

        Log.i("SplashActivity", "Starting Splash with App Ready: " + isAppReady());

        // The receiver and the ready flag are set up before the superclass onStart runs.
        super.onStart();
    }

    @Override
    protected void onStop() {

        if(_engineReceiver != null) {
            _engineReceiver.stopListening(this);
            _engineReceiver = null;
        }

        super.onStop();
    }
}
