package com.zenvira.whitenoise.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundInfo;

import java.io.InputStream;

/**
 * This class contains an AudioTrack instance responsible for playback and also feeding
 * data into AudioTrack.
 */
public class AudioThread extends Thread  
{
	private static final String LOG_TAG = "AudioThread";
	
	static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private AudioTrack audioTrack;
	private InputStream input;
	private byte[] buffer;
	
	private String mThreadId = "";
	private String mSoundLabel = "";	
	private boolean running = true;		
	private float mFadeFactor = 1.0f;						// for crossfades
	private float mMaxFadeFactor = 1.0f;					// for limiting volume
	private float mVolumeLeft = 1.0f;
	private float mVolumeRight = 1.0f;
	private float mPitch = 0.0f;

	private float mSoundVolume = 1.0f;
	private float mSoundBalance = 0.0f;
	private float mSoundPitch = 0.0f;
	
	private int mBufferSize;	
	
	private double mDuration = 0;
	private long mPos = 0;
	private long mLength = 0;
	
	public int sampleRateInHz = 22050;
	/**
	 * The value 4 matches AudioFormat.CHANNEL_OUT_MONO.
	 */
	public int channelConfig = 4; // mono output
	
	/**
	 * Creates a new audio thread instance for playing back raw PCM data.
	 * 
	 * @param info The sound whose id, label, volume, balance and pitch are applied to this thread.
	 * @param multiplier Multiple of the minimum buffer size to allocate.
	 * @param sample_rate Sample rate in Hz.
	 */
	public AudioThread(SoundInfo info,int multiplier,int sample_rate) throws Exception
	{
		if ( info != null)
		{
			mThreadId = info.getUUID();
			mSoundLabel = info.getLabel();
			mSoundVolume = info.getVolume();
			mSoundBalance = info.getXPos();
			mSoundPitch = info.getPitch();	
		}
		sampleRateInHz = sample_rate;			
		startup(multiplier);	
		applySoundSettings();
	}	

    /**
     * Calculate the values for the left and right channels based on the percent volume.
     * @param volume
     * @param balance
     * @return Left level, right level and the balance in a -1.0 to 1.0 range.
     */
    public static float[] calculateVolumeLevels(float volume,float balance)
    {
    	float max_volume = (float)AudioTrack.getMaxVolume();

    	// Balance runs from 0 to 100 with 50 centred: 25 gives -0.5, which cuts the right level by
    	// half.
    	float bal = ((balance-50f) / 100f) * 2.0f; // gives a -1.0 to 1.0 range for balance level
    	float left = (volume / 100f) * max_volume;
    	float right = left;
       
    	
    	if (bal < 0)
        {
            right -= Math.abs(right * bal);
        }
        else if (bal > 0)
        {
            left -= Math.abs(left * bal);
        }            
       
    	return new float[] { left,right,bal };
    }

    /**
	 * Load the audio thread buffer using and input stream.
	 * 
	 * @param stream The input stream to read audio data from.
	 */	   	
	private void fill(InputStream stream)
	{	
		if(stream == null) 
			return;
		if(buffer == null) 
			return;	
		
		try
		{		 				
			int ofs = 0;
			int remaining = buffer.length;
	         // Loops until the buffer is full; at end of stream it rewinds via reset(), so the
	         // sound loops seamlessly. The stream must support mark/reset, or the exception ends
	         // this fill with a partial buffer.
	         while (remaining > 0)
	         {
	         	int avail = stream.read(buffer, ofs, remaining);	
	         	if ( avail < 0 )
	         	{
	         		mPos = 0;
	         		stream.reset();
	         	}
	         	else
	         	{
	         		mPos += avail;
	         		ofs += avail;
	         		remaining -= avail;         		         		
	         	}	
	         }

		}
		catch(Exception e)
		{
			Log.e(LOG_TAG,"Input exception: " + e.getMessage());
		}

	}	
	
	/**
	 * Returns the current input stream used by the audio track, waiting for one if none is set.
	 */	
	private synchronized InputStream get()
	{
		InputStream result = input;
		if(result == null)
		{
	        try 
	        {
	            // Pausing and flushing before waiting stops the track replaying stale data while
	            // no input is set.
	            if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED) 
	            {
	                audioTrack.pause();
	                audioTrack.flush();
	            }
	        	Log.d(LOG_TAG,"Waiting for Input");
	            // Blocks until setInput or quit calls notify; may return null after quit, which
	            // run handles by rechecking running.
	            wait();
	        	Log.d(LOG_TAG,"Input Received");
	            result = input;
	        }
	        catch(Exception e) 
	        {
				Log.d(LOG_TAG,"Get exception: " + e.getMessage());
			}
	    }        
		return result;
	}

	/**
	 * Close the audio thread cleanly
	 */	
    private void shutdown()
    {
		Log.d(LOG_TAG,"Thread Exiting");
    	running = false;		
		input = null;
		buffer = null;
    	if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED) 
    	{
    		Log.d(LOG_TAG,"Stopping sound " + mSoundLabel);
            audioTrack.pause();
            audioTrack.flush();
    	}
        audioTrack.release();
        audioTrack = null;    	
    }
    
    private void startup(int multiplier) throws Exception
    {
    	Log.d(LOG_TAG,"Creating AudioTrack");
        // A multiplier below 1 is treated as 1, so the buffer is never smaller than the platform
        // minimum.
        multiplier = multiplier >= 1 ? multiplier : 1;
        int minSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        
        if (minSize <= 0)
        {
        	// getMinBufferSize returns a negative error code for unsupported parameters; 1024
        	// bytes is used instead.
        	minSize = 1024;
        }
        
        int size = minSize * multiplier;
        mBufferSize = size;
        
        if(size > (64*1024)) 
        {
        	// Cap buffer size in case passed multiplier was out of range.
        	Log.d(LOG_TAG,"Capping buffer size to 64k");
        	mBufferSize = (64*1024);
        }
        else if(size < minSize) 
        {
        	mBufferSize = minSize;
        }
        
        Log.d(LOG_TAG,"Allocating sound buffer size of " + mBufferSize + " Minimum: " + minSize);

        buffer = new byte[mBufferSize];
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRateInHz, 
                channelConfig,
                audioFormat, 
                mBufferSize, 
                AudioTrack.MODE_STREAM);	

        // The buffer and track are dropped before throwing so a half-built thread holds no audio
        // resources.
        if(!isInitialized())
        {
            buffer = null;
            audioTrack = null;	        
            throw new Exception("AudioTrack failed to initialize");
        }
    }
    
    /**
     * Transfer data from the buffer to the audio track.
     * 
     * @param stream Handle to the input stream the buffer is being filled with.
     */
	private void stream(InputStream stream)
	{		
		if ( stream == null )
			return;
		
		// In stream mode write blocks until the data is queued, pacing the fill loop to the
		// playback rate.
		int len = audioTrack.write(buffer,0, buffer.length);		
		if(len != buffer.length)
		{
			Log.w(LOG_TAG,"Failed to write everything, yielding");
	        Thread.yield();
		}

		if(audioTrack.getPlayState() !=  AudioTrack.PLAYSTATE_PLAYING)
	    	audioTrack.play();
	}

	public void applySoundSettings()
	{	
		setStereoVolume(mVolumeLeft,mVolumeRight);
		
		if ( audioTrack != null )
		{
			// Each pitch unit shifts the rate by 25%: at 22050 Hz a sound pitch of 1 with thread
			// pitch 0 gives 27562 Hz.
			int newrate = (int)( (float)sampleRateInHz * ((mSoundPitch * 0.25f) + 1.0f + (mPitch*0.25f)));
			audioTrack.setPlaybackRate(newrate);
		}
	}

	public int getBufferSize()
	{
		return mBufferSize;
	}
	
	/**
	 * An accessor for the input stream that the audio track is setup with.
	 * @return The current input stream attached to the Audio Thread.
	 */
	public InputStream getCurrentStream()
	{
		return input;
	}
	
	/**
	 * Returns the current playback time, derived from the read position within the stream length.
	 * @return The playback time scaled to the sound duration, or 0 if duration or length are unknown.
	 */		
	public double getCurrentTime()
	{
		if ( mDuration <= 0 )
			return 0;
		if ( mLength == 0 )
			return 0;
		
		// mPos counts bytes read into the buffer, not bytes played, so the time runs ahead by up
		// to one buffer.
		double pos = (double)mPos / (double)mLength;
		if ( pos < 0 ) 
			pos = 0;
		if ( pos > 1.0) 
			pos = 1.0;
		
		return pos * mDuration;

	}
	
	public double getDuration()
	{
		return mDuration;
	}

	/**
	 * Returns the current fade in+out setting for the audio track.
	 * @return The fade factor in a range of 0 to the maximum fade factor.
	 */	
	public float getFadeFactor() 
	{
		return mFadeFactor;
	}
	
	/**
	 * Returns the maximum allowed level for crossfade+volume control.
	 * @return The maximum fade factor in a range of 0 to 1.0.
	 */	
	public float getMaxFadeFactor()
	{
		return mMaxFadeFactor;
	}
	
	public String getThreadId()
	{
		return mThreadId;
	}
	
	/**
	 * Determines if an audio stream is attached or not.
	 */
	public synchronized boolean hasInput() 
	{
		return input != null;
	}

	/**
	 * Determine if the audio track has been initialized.
	 * @return True if audio track is ready, otherwise false.
	 */
	public boolean isInitialized() 
	{
		if(audioTrack == null)
			return false;
		return audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
	}

	public synchronized void quit() 
	{
		Log.d(LOG_TAG,"AudioTrack Quitting");
		try
		{
			running = false;        
			input = null;
			// Wakes a run loop blocked in get() so it sees running false and shuts down.
			this.notify();	
		}
		catch(Exception e) 
		{
			Log.e(LOG_TAG,"Quit error: "+e.getMessage());
		}
	}

	@Override
	public void run() 
	{
		Log.d(LOG_TAG,"Thread Starting");
		try
		{
		    while(running) 
		    {
		    	InputStream stream = get();
		        if(stream != null) 
		        {
		        	fill(stream);
		        	stream(stream);
		        }
		    }
		}
		catch(Exception e) 
		{
			Log.d(LOG_TAG,"Run exception: " + e.getMessage());
		}
	
		shutdown();
	}
	
	/**
	 * Set the sound duration of the loaded sound.
	 * 
	 * @param value Duration of the sound
	 */
	public void setDuration(double value)
	{		
		mDuration = value;
	}
		
	/**
	 * Set the fade in+out setting for the audio track.
	 * @param value in a range of 0 to 1.0 describing how much fade in/out to apply to the sound.
	 */	
	public void setFadeFactor(float value)
	{
		mFadeFactor = value;	
		
		if(mFadeFactor < 0)
		{
			mFadeFactor = 0;
		}
		// The fade factor is clamped to the current maximum, so lowering the maximum only takes
		// effect on the next call.
		if(mFadeFactor > mMaxFadeFactor)
		{
			mFadeFactor = mMaxFadeFactor;
		}

		setStereoVolume(mVolumeLeft,mVolumeRight);
	}
		
	public synchronized void setInput(InputStream i) 
	{	    
		try
		{
			if(audioTrack != null) 
			{
		        audioTrack.pause();
		        audioTrack.flush();
		    }
			
			if ( input != null )
				input.close();
			
			input = i;
			
			if(input != null) 
			{
				mPos = 0;
				// Rewinding on attach restarts playback from the stream's mark; pos is reset to
				// match.
				input.reset();
		    	Log.d(LOG_TAG,"Playing sound " + mSoundLabel);
			    notify();
			} 
			else 
			{
		    	Log.d(LOG_TAG,"Stopping sound " + mSoundLabel);
			}
			
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG,"Set Input Error: " + e.getMessage());
		}
	
	}		
			
	/**
	 * Set the sound length of the loaded sound, usually obtained from an inputstream.
	 * 
	 * @param value Length of sound in bytes.
	 */	
	public void setLength(long value)
	{
		mLength = value;
	}
	
	/**
	 * Set the maximum allowed level for crossfade+volume control.
	 * 
	 * @param value Clamped to a range of 0 to 1.0.
	 */	
	public void setMaxFadeFactor(float value)
	{
		mMaxFadeFactor = value;
		
		if(mMaxFadeFactor > 1.0f)
		{
			mMaxFadeFactor = 1.0f;
		}
		
		if(mMaxFadeFactor < 0.0f)
		{
			mMaxFadeFactor = 0.0f;
		}
	}

	/**
	 * Sets the internal pitch value for the audio track. 
	 * @param pitch The pitch offset applied to the playback rate.
	 */
	public void setPitch(float pitch)
	{
		mPitch = pitch;
		applySoundSettings();
	}

	/**
	 * Sets the samplerate for the AudioTrack
	 * @param sq_sampleRate The samplerate the playback rate is derived from.
	 */
	public void setSampleRate(final int sq_sampleRate) 
	{
		sampleRateInHz = sq_sampleRate;
		applySoundSettings();
	}
	
	/**
	 * Set the volume of each stereo channel.
	 * @param left
	 * @param right
	 */	
	public void setStereoVolume(float left, float right)
	{
		mVolumeLeft = left;
		mVolumeRight = right;
		
		// Final level is the product of channel volume, fade factor and sound volume, then reduced
		// on one side by the sound's balance.
		float newleft = mVolumeLeft * mFadeFactor  * mSoundVolume;
		float newright = mVolumeRight * mFadeFactor * mSoundVolume;
	
        if (mSoundBalance < 0)
        {
        	newright -= Math.abs(newright * mSoundBalance);
        }
        else if (mSoundBalance > 0)
        {
        	newleft -= Math.abs(newleft * mSoundBalance);
        }         
		
		if ( audioTrack != null )
			audioTrack.setStereoVolume(newleft, newright);		
	}
	
	public void updateSoundSettings(SoundInfo info)
	{
		if ( info != null)
		{
			mThreadId = info.getUUID();
			mSoundLabel = info.getLabel();
			mSoundVolume = info.getVolume();
			mSoundBalance = info.getXPos();
			mSoundPitch = info.getPitch();	
		}
		applySoundSettings();
	}
}
