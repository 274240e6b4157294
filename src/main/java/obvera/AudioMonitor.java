/*
 * Polls a shared AudioRecorder every 100 ms on a Handler, keeps the last ten levels in a
 * SampleWindow, and pushes the current and peak level to each registered SoundLevelView. When the
 * level stays at or above the threshold for three seconds while monitoring, it sends a trigger
 * through a local broadcast and the optional listener. Start and stop send their own broadcasts
 * the same way. Registered seek bars show the active thumb while monitoring at or above the
 * threshold, and the idle thumb otherwise. getInstance creates a single instance on first call and
 * returns it after that.
 */
package obvera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.monitor.SoundLevelView;
import com.zenvira.whitenoise.baby.R;

import java.util.ArrayList;

public class AudioMonitor
{
    private static final String TAG = "ObveRa";
    
	private static AudioMonitor instance;
	private final Context context;
	
	private final ArrayList levelViews;
	private final ArrayList seekBars;
	
	private Drawable activeThumb;
	private Drawable idleThumb;
	
	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that first calls
	 * getInstance, and updateRunnable runs on that thread.
	 */
	private final Handler handler = new Handler();
	
	private final AudioRecorder recorder;
	private AudioMonitorListener listener;
	
	private final SampleWindow window = new SampleWindow(10);
	private double threshold = 0.5;
	
	private double currentLevel = 0.0;
	
	private double peakLevel = 0.0;
	private double averageLevel = 0.0;
	
	private long startTime;
	
	private boolean monitoring = false;
	
	/**
	 * Each tick reads the recorder's latest level, updates the window statistics and refreshes the
	 * indicators, then reposts itself; stop removes the pending post to end the cycle.
	 */
	private Runnable updateRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				currentLevel = recorder.getLevel();
				
				window.addSample(currentLevel);
				
				peakLevel = window.max();
				averageLevel = window.average();
				
				updateIndicators();
				
				handler.postDelayed(updateRunnable, 100);
			}
		};
	
	public interface AudioMonitorListener
	{
		public void onMonitorStarted();
		public void onMonitorStopped();
		public void onMonitorTriggered();
	}
	
	private AudioMonitor(Context context)
	{
		if(context == null)
		{
			throw new IllegalArgumentException("Context must not be null.");
		}
		
		// Holds the application context so that the singleton does not keep the caller's Context.
		this.context = context.getApplicationContext();
		
		recorder = new AudioRecorder(this.context);
		// The recorder reads this path as no output, so it writes no temp file and skips WAV
		// conversion; only the live level is used.
		recorder.setOutputPath("/dev/null");
		
		levelViews = new ArrayList();
		seekBars = new ArrayList();
		
		try
		{
			idleThumb = ContextCompat.getDrawable(this.context, R.drawable.monitor_thumb_idle);
			activeThumb = idleThumb;
			
			if(idleThumb != null && activeThumb != null)
			{
				idleThumb.setBounds(new Rect(0,0,idleThumb.getIntrinsicWidth(),idleThumb.getIntrinsicHeight()));
				activeThumb.setBounds(new Rect(0,0,activeThumb.getIntrinsicWidth(),activeThumb.getIntrinsicHeight()));
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to load default monitor drawables: " + e.getMessage());
		}
	}
	
	private int elapsedSeconds()
	{
		return (int) ((System.currentTimeMillis() - startTime) / 1000);
	}
	
	/**
	 * Every action goes to local broadcast receivers; only the three known actions, matched
	 * case-insensitively, are also passed to the listener.
	 */
	private void sendStateBroadcast(String action)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
		
		if(listener != null)
		{
			if(action.equalsIgnoreCase("com.zenvira.whitenoise.baby.MONITOR_STARTED"))
			{
				listener.onMonitorStarted();
			}
			else if(action.equalsIgnoreCase("com.zenvira.whitenoise.baby.MONITOR_STOPPED"))
			{
				listener.onMonitorStopped();
			}
			else if(action.equalsIgnoreCase("com.zenvira.whitenoise.baby.MONITOR_TRIGGERED"))
			{
				listener.onMonitorTriggered();
			}
		}
	}
	
	public static synchronized AudioMonitor getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new AudioMonitor(context);
		}
		
		return instance;
	}
	
	@SuppressWarnings("ConstantConditions")
	private void updateIndicators()
	{
		boolean triggered = false;	
		
		for(int i = 0; i < levelViews.size(); i++)
		{
			SoundLevelView slv = (SoundLevelView) levelViews.get(i);
			// Level views get the current level and the window peak on every refresh, even when
			// not monitoring.
			slv.setLevels(currentLevel, 0.699999988079071, peakLevel);
		}
		
		// The timer starts on the first tick at or above the threshold. Example: if the level is
		// above the threshold from t=0, elapsed reads 0, 1, 2, and at 3000 ms integer division
		// gives 3 and the trigger fires. startTime is then cleared, so a sound that continues
		// fires again about three seconds later.
		if(currentLevel >= threshold && monitoring)
		{
			triggered = true;
			
			if(startTime == 0)
			{
				startTime = System.currentTimeMillis();
			}
			
			int elapsed = elapsedSeconds();
			
			if(elapsed >= 3)
			{
				Log.d(TAG, "Monitor exceeded threshold for " + elapsed + " second(s). Notifying that monitor triggered.");
				sendStateBroadcast("com.zenvira.whitenoise.baby.MONITOR_TRIGGERED");
				
				startTime = 0;
			}
		}
		else
		{
			// Dropping below the threshold restarts the 3 s count.
			startTime = 0;
		}
		
		for(int i = 0; i < seekBars.size(); i++)
		{
			Drawable tinted = triggered ? activeThumb : idleThumb;
			SeekBar seekBar = (SeekBar) seekBars.get(i);
			seekBar.setThumb(tinted);
		}
	}
	
	/**
	 * Each add or remove refreshes all indicators at once; when not monitoring, that also clears
	 * the trigger timer and shows the idle thumb.
	 */
	public void addLevelView(SoundLevelView slv)
	{
		levelViews.add(slv);
		updateIndicators();
	}
	
	public void addSeekBar(SeekBar seekBar)
	{
		seekBars.add(seekBar);
		updateIndicators();
	}
	
	public boolean isMonitoring()
	{
		return monitoring;
	}
	
	public void removeLevelView(SoundLevelView slv)
	{
		levelViews.remove(slv);
		updateIndicators();
	}
	
	public void removeSeekBar(SeekBar seekBar)
	{
		seekBars.remove(seekBar);
		updateIndicators();
	}
	
	public void setListener(AudioMonitorListener listener)
	{
		this.listener = listener;
	}
	
	public void setIdleThumb(Drawable drawable)
	{
		idleThumb = drawable;
		updateIndicators();
	}
	
	public void setActiveThumb(Drawable drawable)
	{
		activeThumb = drawable;
		updateIndicators();
	}
	
	public void setThreshold(float threshold)
	{
		// Clamped to 0.02..1.0; for example, 0.01 becomes 0.02 and 1.5 becomes 1.0. The recorder
		// caps its level at 1.0, so a threshold of 1.0 needs a full-scale reading.
		this.threshold = threshold;
		
		if(this.threshold < 0.02f)
		{
			this.threshold = 0.02f;
		}
		
		if(this.threshold > 1.0f)
		{
			this.threshold = 1.0f;
		}
	}
	
	public void start()
	{
		String audioPermission = "android.permission.RECORD_AUDIO";
		// Returns with no broadcast if already running or if the record-audio permission is
		// missing, so callers see no change.
		if(isMonitoring() || !PermissionUtils.hasPermission(context, audioPermission))
		{
			return;
		}
		
		try
		{
			// The recorder is started before the flag is set and the first poll is posted, so if
			// it throws, monitoring stays false and no started broadcast goes out.
			recorder.startRecording();
			
			monitoring = true;
			
			handler.postDelayed(updateRunnable, 100);
			sendStateBroadcast("com.zenvira.whitenoise.baby.MONITOR_STARTED");
		}
		catch(Exception e)
		{
			monitoring = false;
			Log.e(TAG, "Exception starting monitor: " + e.getMessage());
		}
	}
	
	public void stop()
	{
		if(!isMonitoring())
		{
			return;
		}
		
		try
		{
			// Stopping the recorder first waits for its reading thread. The levels are then zeroed
			// and the indicators refreshed, so views drop to zero and seek bars show the idle
			// thumb before the stopped broadcast.
			recorder.stopRecording();
			
			monitoring = false;
			
			handler.removeCallbacks(updateRunnable);
			
			currentLevel = 0;
			peakLevel = 0;
			averageLevel = 0;
			
			updateIndicators();
			
			sendStateBroadcast("com.zenvira.whitenoise.baby.MONITOR_STOPPED");
		}
		catch(Exception e)
		{
			monitoring = false;
			Log.e(TAG, "Exception stopping monitor: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
