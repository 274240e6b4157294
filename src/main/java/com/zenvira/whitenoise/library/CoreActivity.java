/*
 * Base activity that routes engine, service and app-state broadcasts into overridable hook methods
 * and runs the import of shared sound archives. The hooks are empty here, so subclasses supply the
 * behavior. An import starts in one of three ways: from a launching intent, from a confirmation
 * dialog for one file, or from a dialog for a batch. In every case the work runs on a new thread
 * that calls WhiteNoiseShare. The outcome is then posted to the UI thread and passed to every
 * registered ImportCompleteListener, and the activity registers itself as one of them in onCreate.
 * One progress dialog field serves both the single and the batch import paths, and the
 * mResolvingMissingSounds flag links resolveMissingSounds to the next batch completion.
 */
package com.zenvira.whitenoise.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.JsonObject;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseShare.ImportCompleteListener;
import com.zenvira.whitenoise.library.WhiteNoiseShare.ImportConfig;
import com.zenvira.whitenoise.library.WhiteNoiseShare.ImportException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoreActivity extends AppCompatActivity implements EngineBroadcastReceiver.EngineBroadcastListener, ImportCompleteListener {
	/**
	 * Result code set just before finishing on an EXIT_APP broadcast. onActivityResult finishes
	 * this activity when a child activity returns it.
	 */
	public final static int RESULT_EXIT = -5;

	public static final String TAG = "CoreActivity";
	private EngineBroadcastReceiver mEngineReceiver;
	private ServiceReceiver mServiceReceiver;
	private AppStateReceiver mAppStateReceiver;
	/**
	 * The only progress dialog for imports, shared by the single and batch paths. It is created
	 * and updated on the UI thread by showProgressDialog, cleared by closeProgressDialog, and
	 * reached through the static accessors below.
	 */
	private ProgressDialog mImportProgressDialog;
	/**
	 * Set by resolveMissingSounds before it shows the batch prompt. The next onImportBatchComplete
	 * clears it, hides the summary dialog when every file succeeded, and restarts a playing mix.
	 */
	private boolean mResolvingMissingSounds = false;
	
	/**
	 * Listeners are notified in the order they were added. The activity adds itself in onCreate
	 * and removes itself in onDestroy, so its own onImport handlers run inside the same loop as
	 * outside listeners.
	 */
	private List<ImportCompleteListener> _importsListeners = new ArrayList<ImportCompleteListener>();
	
	/**
	 * Adds a listener that will be notified when an import completes
	 * @param listener The listener to add
	 */
	public void addImportListener(ImportCompleteListener listener){
		// A listener that is already present is not added again, so it is notified only once per
		// event.
		if(listener != null && !_importsListeners.contains(listener)){
			_importsListeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener that will be notified when an import completes
	 * @param listener The listener to remove
	 */
	public void removeImportListener(ImportCompleteListener listener){
		if(listener != null){
			_importsListeners.remove(listener);
		}
	}
	
	/**
	 * Called by AppStateReceiver when the matching local broadcast arrives. It is empty here, like
	 * the other app-state hooks below.
	 */
	public void onAppLaunched(){
		
	}
	
	public void onAppEnteredBackground(){
		
	}
	
	public void onAppEnteredForeground(){

	}

	public void onAppConfigRefreshed(){

	}

	/**
	 * Called by ServiceReceiver, which is registered only between onStart and onStop. This hook
	 * and onServiceDisconnected therefore fire only while the activity is started.
	 */
	public void onServiceConnected(){

	}

	public void onServiceDisconnected(){

	}

	/**
	 * Called after INIT_COMPLETE or REFRESH_VIEWS broadcasts, after imports, and after the reload
	 * and remove choices in the missing-sounds dialog.
	 */
	public void refreshView(){

	}

	public void onCategoryChange(){

	}

	/**
	 * Receives the Event parcelable and state from an EVENT_SCHEDULER_UPDATE broadcast. The state
	 * is 0 when the intent has no eventState extra.
	 */
	public void eventSchedulerUpdate(Event event, int state){

	}

	/**
	 * A null or empty return keeps onStart from reporting a screen name.
	 */
	public String getAnalyticsViewName(){
		return null;
	}

	/**
	 * Called when the engine receiver delivers the PURCHASES_UPDATED action.
	 */
	public void refreshPurchaseStatus(){

	}
	
	private void notifyImportBatchComplete(List<ImportConfig> config){
		// Loops by index over the live listener list. Each listener is called on the UI thread,
		// because the deliver helpers run inside runOnUiThread.
		for(int i = 0; i < _importsListeners.size();i++){
			_importsListeners.get(i).onImportBatchComplete(config);
		}
	}
	
	private void notifyImportComplete(ImportConfig config){
		for(int i = 0; i < _importsListeners.size();i++){
			_importsListeners.get(i).onImportComplete(config);
		}
	}
	
	private void notifyImportException(Exception e){
		for(int i = 0; i < _importsListeners.size();i++){
			_importsListeners.get(i).onImportException(e);
		}
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		// Only logs memory and requests a collection. Nothing held by this activity is released.
		Log.d(TAG, "onLowMemory called. The app may be killed soon.");
		Utils.logMemory(this);
		System.gc();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.d(TAG, "onTrimMemory called with level: " + Utils.getStringForTrimMemoryLevel(level));
		Utils.logMemory(this);
		System.gc();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While this activity is in front, the hardware volume keys change the music stream
		// volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The engine receiver lives from onCreate to onDestroy, so engine broadcasts still reach a
		// stopped activity.
		mEngineReceiver = EngineBroadcastReceiver.newReceiver(this);
		mEngineReceiver.startListening(this);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

		mAppStateReceiver = new AppStateReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoise.APP_LAUNCHED");
		filter.addAction("com.zenvira.whitenoise.APP_BACKGROUND");
		filter.addAction("com.zenvira.whitenoise.APP_FOREGROUND");
		filter.addAction("com.zenvira.whitenoise.APP_CONFIG_REFRESHED");
		filter.addAction("com.zenvira.whitenoise.APP_VOLUME_DOWN");
		filter.addAction("com.zenvira.whitenoise.APP_VOLUME_UP");

		broadcastManager.registerReceiver(mAppStateReceiver, filter);

		// Self-registration lets this activity's onImportComplete, onImportBatchComplete and
		// onImportException run when a background import finishes.
		addImportListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A child activity that returns RESULT_EXIT also closes this one.
		if (resultCode == RESULT_EXIT) {
			finish();
		}
	}
	
	@Override
	public void onDestroy(){
		// The null checks and nulling let onDestroy run even when a receiver was never created,
		// and keep a receiver from being unregistered twice.
		if(mEngineReceiver != null){
			mEngineReceiver.stopListening(this);
			mEngineReceiver = null;
		}

		if(mAppStateReceiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppStateReceiver);
			mAppStateReceiver = null;
		}

		// After this call, results from a worker thread that is still running reach only the other
		// listeners, not this activity's handlers.
		removeImportListener(this);
		super.onDestroy();
	}


	@Override
	public void onReceiveEngineBroadcast(Context context, Intent data) {
		String rx = data.getAction();
		// Actions are compared below without regard to case. An intent with no action is ignored.
		if(rx == null){
			return;
		}

		if(rx.equalsIgnoreCase("EXIT_APP")){
			Log.d(TAG, "Exiting app from engine EXIT_APP notification.");
			// The result is set before finish so that a parent CoreActivity also finishes in
			// onActivityResult. Playback is then stopped and the service controller is told to
			// exit.
			setResult(RESULT_EXIT);
			finish();
			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
			engine.stopSound();
			ServiceController.sharedInstance(getApplicationContext()).exitApp();
		} else if(rx.equalsIgnoreCase("INIT_COMPLETE")){
			Log.d(TAG, "Refreshing views from engine INIT_COMPLETE notification.");
			refreshView();
		} else if(rx.equalsIgnoreCase("REFRESH_VIEWS")){
			Log.d(TAG, "Refreshing views from engine REFRESH_VIEWS notification.");
			refreshView();
		} else if(rx.equalsIgnoreCase("CATEGORY_CHANGE")){
			onCategoryChange();
		} else if(rx.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")){
			// The event is null when the intent has no such extra. It is still passed to the hook.
			Event event = data.getParcelableExtra("com.zenvira.whitenoise.library.Event");
			int state = data.getIntExtra("eventState", 0);
			eventSchedulerUpdate(event, state);
		} else if(rx.equalsIgnoreCase("ERROR_MISSING_SOUNDS")){
			Log.e(TAG, "Received notification that there are missing sounds." );
			
			// One listener serves all three buttons and tells them apart by which. Reload and
			// remove both refresh the view after changing the engine.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreActivity.this);
					if(which == AlertDialog.BUTTON_POSITIVE){
						// ignore. Continue to the app.
					} else if(which == AlertDialog.BUTTON_NEUTRAL){
						// Reload the sounds
						engine.reloadSounds();
						refreshView();
					} else if(which == AlertDialog.BUTTON_NEGATIVE){
						// Remove the missing sounds from the sound scenes
						engine.removeMissingSounds();
						refreshView();
					}
				}
			};
			
			String[] message = new String[4];
			message[0] = getString(R.string.android_error_missing_sounds_message_1);
			message[1] = getString(R.string.android_error_missing_sounds_message_2);
			message[2] = getString(R.string.android_error_missing_sounds_message_3);
			message[3] = getString(R.string.android_error_missing_sounds_message_4);

			// The array is passed as varargs, so the four localized paragraphs fill the positional
			// slots, separated by blank lines.
			final String messageStr = String.format("%1$s\n\n%2$s\n\n%3$s\n\n%4$s", message);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error_missing_sounds_title));
			builder.setMessage(messageStr);
			// The dialog cannot be cancelled, so the user must pick Remove, Reload or Continue.
			builder.setCancelable(false);
			builder.setNegativeButton(getString(R.string.remove), listener);
			builder.setNeutralButton(getString(R.string.reload), listener);
			builder.setPositiveButton(getString(R.string.continue_str), listener);
			
			AlertDialog alert = builder.create();
			alert.show();
		} else if(rx.equalsIgnoreCase("com.zenvira.library.PURCHASES_UPDATED")){
			Log.d(TAG, "Purchases updated.");
			refreshPurchaseStatus();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		String viewName = getAnalyticsViewName();
		// The screen name is reported each time the activity starts, so returning from another
		// screen reports it again.
		if(viewName != null && viewName.length() > 0){
			TMAnalytics.setCurrentScreen(getAnalyticsViewName());
		}

		// A fresh receiver is registered on each start and unregistered in onStop. Service
		// notifications therefore arrive only while the activity is visible.
		mServiceReceiver = new ServiceReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvira.whitenoise.app.SERVICE_CONNECTED");
		filter.addAction("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED");

		LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);
    }
    
    @Override
    public void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
		mServiceReceiver = null;
        super.onStop();
    }
	
	/**
	 * Imports a sound file configuration in a separate thread and calls onImportComplete when done.
	 * @param config The import configuration to use.
	 */
	protected void startImportBackground(final ImportConfig config){
		// Captured so the worker thread can pass the activity to importArchive as its Context.
		final CoreActivity context = this;
		Runnable worker = new Runnable() {

			public void run() {
				
				try{

					// The progress text is built from a localized format with the import name
					// filled in. showProgressDialog posts the dialog work to the UI thread, so it
					// can be called from this worker.
					String message = String.format(getString(R.string.import_message_progress), config.importName());
					showProgressDialog(message);

					Uri importUri = config.importUri();
					importUri.getScheme();

					InputStream is = getContentResolver().openInputStream(importUri);

					// A null stream is turned into an ImportException that carries the config. The
					// catch below then sends it to onImportException like any other failure.
					if (is == null) {
						String message2 = "Failed to read " + config.importUri();
						throw new ImportException(config, message2);
					}

					config.setStream(is);
					// Blocks on the worker thread. The returned config carries result() and
					// extractedScene(), which onImportComplete reads.
					final ImportConfig finalConfig = WhiteNoiseShare.importArchive(context, config);

					is.close();
					
					// Listener handlers show dialogs and start playback, so both the success and
					// the failure outcome are posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							deliverImportComplete(CoreActivity.this, finalConfig);
						}
					});
					
				}catch(final Exception e){
					runOnUiThread(new Runnable() {
						public void run() {
							deliverImportException(CoreActivity.this, e);	
						}
					});
				}
			}
			
		};
		new Thread(worker).start();
	}

	/**
	 * Imports a batch of sound file configurations in a separate thread and calls onImportBatchComplete when done.
	 * @param configs The batch of sound files to import
	 */
	private void startImportBatchBackground(final List<ImportConfig> configs){
		// With a null or empty list no thread starts, so no batch completion callback fires for
		// this call.
		if(configs == null || configs.size() <= 0){
			Log.e(TAG, "Failed to import batch. Invalid config list.");
			return;
		}

		final CoreActivity context = this;
		Runnable worker = new Runnable() {

			public void run() {
				// Registered on the worker thread only for the length of importBatch. Progress
				// broadcasts sent while the batch runs update the shared progress dialog.
				ImportProgressReceiver receiver = new ImportProgressReceiver();

				IntentFilter filter = new IntentFilter();
				filter.addAction("com.zenvira.whitenoise.share.IMPORT_PREPARING");
				filter.addAction("com.zenvira.whitenoise.share.IMPORT_SINGLES");
				filter.addAction("com.zenvira.whitenoise.share.IMPORT_MIXES");

				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				broadcastManager.registerReceiver(receiver, filter);

				// Blocks until the whole batch is processed. onImportBatchComplete treats each
				// returned config with result() == 0 as a success.
				final List<ImportConfig> finalConfigs = WhiteNoiseShare.importBatch(context, configs);

				broadcastManager.unregisterReceiver(receiver);

				runOnUiThread(new Runnable() {
					public void run() {
						deliverImportBatchComplete(CoreActivity.this, finalConfigs);
					}
				});
			}

		};
		new Thread(worker).start();
	}


	
	/**
	 * Checks to see if an intent has import data and starts importing it if it does
	 * @param intent The intent to check for import data
	 * @return true if the intent contained import data
	 */
	protected boolean checkIntentForImport(Intent intent){
		if(intent == null){
			return false;
		}
		
		String action = intent.getAction();
		if(action == null){
			return false;
		}
		
		// Only VIEW and EDIT intents with a data URI can trigger an import.
		if(!action.equals(Intent.ACTION_VIEW) && !action.equals(Intent.ACTION_EDIT)){
			return false;
		}
		
		Uri data = intent.getData();
		if(data == null){
			return false;
		}
		
		String scheme = data.getScheme();
		if(scheme == null){
			return false;
		}

		// The app name is lowercased with spaces removed and accepted as a URI scheme. For
		// example, a name of "My App" gives "myapp".
		String itunesScheme = Utils.getAppName(this).toLowerCase(Locale.US).replace(" ", "");
		// This is a substring test, so any scheme containing one of the four strings is accepted.
		if(scheme.contains("content") == false && scheme.contains("file") == false && scheme.contains("whitenoiseplayer") == false && scheme.contains(itunesScheme)== false){
			Log.w(TAG, "WARNING: Don't know how to handle import data: " + data.toString());
			return false;
		}

		// A URI with no path segments is rejected before either import route is tried.
		List<String> segments = data.getPathSegments();
		if(segments == null || segments.size() <= 0){
			Log.d(TAG, "Not an import uri: " + data);
			return false;
		}
		Log.d(TAG, "Attempting to import file uri: " + data);
		// The file route is tried first. It accepts only names containing "wna" or "WNA"; every
		// other URI falls to the content route.
		boolean success = tryImportFileUri(data);
		if(success == false) {
			Log.d(TAG, "Attempting to import content uri: " + data);
			success = tryImportContentUri(data);
		}
		if(success) {
			// The data is cleared after a successful start, so checking the same intent again, for
			// example on recreation, returns false at the data check.
			intent.setData(null);
		}
		return success;
	}

	private boolean tryImportFileUri(Uri data){
		if(data == null){
			return false;
		}
		
		List<String> segments = data.getPathSegments();
		if(segments == null || segments.size() <= 0){
			Log.w(TAG, "WARNING: import data is in incorrect format: " + data.toString());
			return false;
		}
		
		// The last path segment becomes the import name. For example, /share/rain.wna gives
		// "rain.wna".
		String name = segments.get(segments.size() - 1);

		// The case test matches only all-lowercase or all-uppercase "wna". A name like "rain.Wna"
		// returns false here and goes to the content route.
		if(name.contains("wna") == false && name.contains("WNA") == false){
			return false;
		}

		ImportConfig config = new ImportConfig();
		config.setImportName(name);
		config.setImportUri(data);
		config.setAutoPlay(true);

		startImportBackground(config);
		
		// True means only that the worker started. Success or failure arrives later through the
		// listeners.
		return true;
	}

	private boolean tryImportContentUri(Uri data){
		try{
			// The permission result is only logged and does not gate the import. An exception here
			// or in getContentFilename shows a toast and returns false.
			int result = checkCallingOrSelfUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Log.d(TAG, "Attempting to import " + data.toString() + " with permission result: " + result);

			String name = Utils.getContentFilename(this, data);

			if(name == null || name.length() == 0){
				// Used when the content provider gives no display name.
				name = "downloaded file";
			}

			ImportConfig config = new ImportConfig();
			config.setImportName(name);
			config.setImportUri(data);
			config.setAutoPlay(true);

			startImportBackground(config);
			return true;
		}catch(Exception e){
			Log.e(TAG, "Don't have permission to read uri: " + data.toString() + " Exception: " + e.getMessage());
			Toast.makeText(this, getString(R.string.android_error_import_permission),Toast.LENGTH_LONG).show();
			return false;
		}
	}

	public void askImport(String name, Uri data){
		// Uses the default message and plays the file after a successful import.
		askImport(name, null, data, true);
	}

	/**
	 * Asks the user to import the asset from a local file
	 * @param name The name of the asset
	 * @param message The message to show in the dialog
	 * @param data The uri of the asset
	 * @param autoPlay If true, the file is played after import
	 */
	public void askImport(String name, String message, final Uri data,final boolean autoPlay){
		// An empty or null name falls back to the generic localized label. That label is also
		// substituted into the default message.
		final String fileName = (name != null && name.length() > 0) ? name : getString(R.string.sound_or_mix);
		Log.d(TAG, "Asking to import file: " + fileName);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String title = getString(R.string.import_ask_title);
		String defaultMessage = String.format(getString(R.string.import_ask_message),fileName);
		if(message == null || message.length() <= 0){
			message = defaultMessage;
		}
		
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(getString(R.string.import_button), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String importFileName = (fileName != null && fileName.length() > 0) ? fileName : getString(R.string.sound_or_mix);
				Log.d(TAG, "Starting import for file: " + importFileName + " with data: " + data);
				ImportConfig config = new ImportConfig();
				config.setImportName(importFileName);
				config.setImportUri(data);
				// autoPlay decides whether onImportComplete switches to the imported scene and
				// plays it.
				config.setAutoPlay(autoPlay);
				startImportBackground(config);
				
			}});
		
		// Cancel only dismisses the dialog. Nothing is imported and no listener is called.
		builder.setNegativeButton(getString(R.string.cancel), null);
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void askImportBatch(final List<JsonObject> files){
		askImportBatch(null, null, files);
	}

	/**
	 * Asks the user to import a batch of assets from local files
	 * @param title The title for the alert dialog
	 * @param message The message body for the alert dialog
	 */
	public void askImportBatch(String title,  String message, final List<JsonObject> files){
		// A null or empty list returns without showing a dialog.
		if(files == null || files.size() <= 0){
			Log.e(TAG, "Failed to import batch. Invalid file list.");
			return;
		}

		if(title == null || title.length() == 0){
			title = getString(R.string.import_ask_title);
		}

		// The file count fills the localized batch message.
		String defaultMessage = String.format(getString(R.string.import_batch_message), files.size());

		if(message == null || message.length() == 0){
			message = defaultMessage;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(getString(R.string.import_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<ImportConfig> configs = new ArrayList<ImportConfig>();
				for(JsonObject file : files){
					try{
						String uri = GsonHelper.getStringForKey(file, "uri", "");
						if(uri.length() == 0){
							continue;
						}
						String name = GsonHelper.getStringForKey(file, "name", "");

						if(name.length() == 0){
							name = "downloaded sound";
						}

						ImportConfig config = new ImportConfig();
						config.setImportUri(Uri.parse(uri));
						config.setImportName(name);

						ContentResolver cr = getContentResolver();
						InputStream inputStream = cr.openInputStream(config.importUri());
						// A null stream still leaves the config in the batch, only without a
						// stream attached.
						if (inputStream != null) {
							config.setStream(inputStream);
						}

						configs.add(config);
					}catch(Exception e){
						Log.e(TAG, "Failed to open: " + e.getMessage());
					}
				}

				// An empty list is passed on as well. startImportBatchBackground then logs and
				// stops.
				queueImportBatch(CoreActivity.this, configs);
			}});

		builder.setNegativeButton(getString(R.string.cancel), null);
		final AlertDialog alert = builder.create();
		alert.show();
	}

	static void queueImportBatch(CoreActivity activity, List<ImportConfig> configs) {
		activity.startImportBatchBackground(configs);
	}

	static ProgressDialog getImportProgressDialog(CoreActivity activity) {
		return activity.mImportProgressDialog;
	}

	static void setImportProgressDialog(CoreActivity activity, ProgressDialog progress) {
		activity.mImportProgressDialog = progress;
	}
	
	/**
	 * Callable from any thread, because the work is posted to the UI thread. An existing dialog
	 * only gets its message replaced; otherwise a new indeterminate, non-cancelable dialog is
	 * created and shown.
	 */
	public void showProgressDialog(final String message){
		final CoreActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				if(getImportProgressDialog(activity) != null){
					getImportProgressDialog(activity).setMessage(message);
				}else{
					setImportProgressDialog(activity, new ProgressDialog(activity));
					getImportProgressDialog(activity).setMessage(message);
					getImportProgressDialog(activity).setIndeterminate(true);
					getImportProgressDialog(activity).setCancelable(false);
					getImportProgressDialog(activity).show();
				}
			}
		});
	}

	public void closeProgressDialog(){
		try{
			// Exceptions from dismiss are swallowed. When one occurs, the field keeps the old
			// dialog.
			if(getImportProgressDialog(this) != null){
				getImportProgressDialog(this).dismiss();
				setImportProgressDialog(this, null);
			}
		} catch (Exception ignored){

		}
	}

	@Override
	public void onImportBatchComplete(List<ImportConfig> configs) {
		closeProgressDialog();

		// The summary shows after a normal batch, or after a missing-sounds batch that had any
		// failure.
		boolean warning = true;

		if(mResolvingMissingSounds){
			mResolvingMissingSounds = false;
			warning = false;

			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
			final SoundScene scene = engine.getActiveScene();

			// Restart the active mix if it is playing
			if(engine.isPlaying() && scene.getContentType() == SoundScene.TYPE_MIX){
				engine.stopSound();
				engine.playSound();
				SoundInfoUtils.removeCachedImages(this, scene);
			}
		}

		int total = configs.size();
		int success = 0;
		// Count successful imports
		for (ImportConfig config : configs) {
			if (config.result() == 0) {
				++success;
			}
		}

		if(warning || success != total) {
			String message;

			// Examples: 3 of 3 gives the success message with 3, and 2 of 3 gives the partial
			// message with 2 and 3. 0 of 3 gives the failure message. An empty batch has 0 == 0
			// and shows the success message with 0.
			if (success == total) {
				message = String.format(getString(R.string.import_successfully_completed), success);
			} else if (success > 0 && success < total) {
				message = String.format(getString(R.string.import_batch_partial_success), success, total);
			} else {
				message = getString(R.string.import_failed_message);
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.import_result));
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, null);
			AlertDialog alert = builder.create();
			alert.show();
		}

		// Scenes are marked changed and the view refreshed whatever the batch outcome.
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.markScenesChanged();

		refreshView();
	}
	
	@Override
	public void onImportComplete(ImportConfig result) {
		closeProgressDialog();
		// A non-zero result only closes the progress dialog. Failures with details reach
		// onImportException instead.
		if (result.result() == 0) {
			SoundScene scene = result.extractedScene();

			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
			// Library scenes are played only when findIndexForScene returns an index inside that
			// list. A scene that is not found, with a negative index, is not played.
			if(scene != null && result.autoPlay()){
				if(scene.getContentType() == SoundScene.TYPE_SINGLE){
					// Single sound
					engine.setActiveList("sounds");
					int index = engine.findIndexForScene(scene, "sounds");
					if(index >= 0 && index < engine.getScenesForList("sounds").size()){
						engine.setActiveIndex(index);
						engine.playSound();
					}
				}else if(scene.getContentType() == SoundScene.TYPE_MIX){
					// Mix
					engine.setActiveList("mixes");
					int index = engine.findIndexForScene(scene, "mixes");
					if(index >= 0 && index < engine.getScenesForList("mixes").size()){
						engine.setActiveIndex(index);
						engine.playSound();
					}
				}else{
					// Play the imported scene, but don't add it to the libraries yet
					engine.playSoundScene(scene, false);
				}
			}
			
			engine.markScenesChanged();
			refreshView();
		}
	}

	@Override
	public void onImportException(Exception e) {
		Log.e(TAG, "Import exception: " + e.getMessage());
		closeProgressDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The exception message is the dialog body. The default OK button set next is replaced by
		// the branches below for the result codes they handle.
		final CharSequence message = e.getMessage();
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		
		if(e instanceof ImportException){
			final Context ctx = getApplicationContext();
			ImportException importE = (ImportException) e;
			final ImportConfig importData = importE.getImportConfig();
			// Each branch below offers buttons for its own result code. Any other code keeps the
			// plain OK button.
			int result = importData.result();
			
			if(importE.isWarning()){
				builder.setTitle(R.string.error_import_warning_title);
			}else{
				builder.setTitle(R.string.error_import_failed_title);
			}
			
			// Retrying reuses the same ImportConfig, so any step or overwrite change set on it
			// carries into the new worker. The worker reopens the stream from importUri.
			if(result == 1){
				builder.setPositiveButton(R.string.continue_str, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						importData.setNextStep();
						startImportBackground(importData);
					}
				});
				builder.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						//Cleanup the download archive file
						WhiteNoiseShare.cancelImportArchive(ctx, importData);
					}
				});
			}else if(result == 2){
				builder.setPositiveButton(R.string.continue_str, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importData.setOverwrite(true);
						startImportBackground(importData);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
			}else if(result == 6){
				builder.setPositiveButton(R.string.upgrade_app, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openURL(CoreActivity.this, Utils.getAppUpgradeUrl(getApplicationContext()));
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
			}else if(result == 5){
				builder.setPositiveButton(R.string.update, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openURL(CoreActivity.this, Utils.getAppURL(ctx));
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
			}else if(result == 3){
				// In this branch the continue action sits on the negative button and the pro
				// download on the positive one.
				builder.setNegativeButton(R.string.continue_str, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importData.setNextStep();
						startImportBackground(importData);
					}
				});
				builder.setPositiveButton(R.string.download_pro_version, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openURL(CoreActivity.this, Utils.getWhiteNoiseProAppUrl());
					}
				});
			}else if(result == 4){
				builder.setPositiveButton(R.string.download_pro_version, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openURL(CoreActivity.this, Utils.getWhiteNoiseProAppUrl());
					}
				});
				builder.setNegativeButton(getString(R.string.download_full_version), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openURL(CoreActivity.this, Utils.getWhiteNoiseFullAppUrl());
					}
				});
				// Three buttons: two store links and a neutral continue that moves to the next
				// step and reruns the import.
				builder.setNeutralButton(R.string.continue_str, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importData.setNextStep();
						startImportBackground(importData);
					}
				});
			}
		}
		
		// Shown for every exception type. An exception that is not an ImportException gets no
		// title, only its message and OK.
		builder.create().show();
		Log.d(TAG, "Error importing: " + e.getMessage());
	}

	/**
	 * Offers to import or download the sounds missing from the active scene
     */
	public void resolveMissingSounds(){
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		final SoundScene scene = engine.getActiveScene();
		// Both lookups use the active scene. The branch below depends only on whether any import
		// candidates were found.
		final List<SoundInfo> missing = SoundInfoUtils.findMissingSoundsInScene(this, scene);
		final List<JsonObject> importFiles = SoundInfoUtils.findImportsForMissingSounds(this, scene);

		if(importFiles.size() > 0){
			String title = getString(R.string.error_missing_sounds_title);
			String message = getString(R.string.error_import_missing_sounds_message);
			// The flag is set before the prompt. If the user confirms, the next batch completion
			// handles the restart and hides a fully successful summary.
			mResolvingMissingSounds = true;
			askImportBatch(title, message, importFiles);
		}else{
			String title;
			String message;

			// The title, message and positive action depend on whether the market is installed.
			// The check runs again on click.
			if(Utils.isMarketInstalled(this)){
				title = getString(R.string.error_mix_missing_download_sounds_title);
				message = getString(R.string.error_mix_missing_download_sounds_message);
			}else{
				title = getString(R.string.error_mix_missing_download_app_title);
				message = getString(R.string.error_mix_missing_download_app_message);
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.error_mix_missing_download_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(Utils.isMarketInstalled(CoreActivity.this)){
						// The missing sound UUIDs are joined with commas and no trailing comma.
						// For example, three sounds give "a,b,c".
						String search = "";

						if(scene != null){
							for(int i = 0; i < missing.size();i++){
								search += missing.get(i).getUUID();
								if(i + 1 < missing.size()){
									search += ",";
								}
							}
						}

						Utils.openMarketDownload(CoreActivity.this, search);
					}else{
						Utils.openURL(CoreActivity.this, Utils.getMarketAppUrl());
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * These static helpers are called from runnables posted to the UI thread, and each fans one
	 * outcome out to the listener list.
	 */
	static void deliverImportBatchComplete(CoreActivity activity, List<ImportConfig> configs) {
		activity.notifyImportBatchComplete(configs);
	}

	static void deliverImportComplete(CoreActivity activity, ImportConfig config) {
		activity.notifyImportComplete(config);
	}

	static void deliverImportException(CoreActivity activity, Exception e) {
		activity.notifyImportException(e);
	}


	/**
	 * Exists only while importBatch runs on the worker thread.
	 */
	private class ImportProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_PREPARING")
					|| action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_SINGLES")
					|| action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_MIXES")) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// A missing or empty "message" extra falls back to the localized batch
						// progress text.
						String message = intent.getStringExtra("message");
						if(message == null || message.length() == 0){
							message = context.getString(R.string.import_batch_message_progress);
						}

						showProgressDialog(message);
					}
				});


			}
		}
	}

	/**
	 * Registered from onStart to onStop. It maps the two service actions onto the connection
	 * hooks.
	 */
	private class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action == null) {
				// A null action becomes an empty string, which matches neither branch.
				action = "";
			}

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_CONNECTED")) {
				onServiceConnected();
			} else if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED")) {
				onServiceDisconnected();
			}
		}
	}

	/**
	 * Registered from onCreate to onDestroy. The four lifecycle actions below are mapped to the
	 * matching hook methods.
	 */
	private class AppStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action == null) {
				return;
			}

			if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_LAUNCHED")) {

				onAppLaunched();

			} else if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_BACKGROUND")) {

				onAppEnteredBackground();

			} else if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_FOREGROUND")) {

				onAppEnteredForeground();

			} else if (action.equalsIgnoreCase("com.zenvira.whitenoise.APP_CONFIG_REFRESHED")) {

				onAppConfigRefreshed();

			}
		}
	}

}
