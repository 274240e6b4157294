package com.zenvira.whitenoise.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains WAV file information for display in the viewer and
 * Selection and marking information for audio processing.
 */
public class AudioData 
{
	/**
	 * Length of file in seconds.
	 */
	public float duration;
	
	/**
	 * Number of audio channels.
	 */
	public float channels;
	
	/**
	 * Sample rate in Hz.
	 */
	public float rate;

	/**
	 * File format.
	 */
	public String format;
	
	/**
	 * File title.
	 */
	public String filename;
	
	/**
	 * Regions are keyed by name; "play" and "selected" are looked up by those exact keys, and any
	 * other entry flagged as a mark counts as a marked point.
	 */
	public Map<String, AudioRegion> regions;
	
	/**
	 * Audio sample list.
	 */
	public ArrayList<Short> data; // holds pcm data

	/**
	 * Instantiates an empty audio data object.
	 */
	public AudioData()
	{
		duration = 0;
		channels = 0;
		rate = 0;
		format = "";
		filename = "";
		data = new ArrayList<Short>();
		regions = new HashMap<String, AudioRegion>();
	}

	/**
	 * Remove all points marked on the waveform.
	 */
	public void clearMarks() 
	{
        // Removal goes through the iterator because removing from the map while iterating its key
        // set would throw ConcurrentModificationException.
        Iterator<String> iter = regions.keySet().iterator();
        while(iter.hasNext()) 
        {
            String key = iter.next();
            AudioRegion r = regions.get(key);
            if(r.isMark()) 
            	iter.remove();
        }
	}
	
	/**
	 * Returns a list of marked regions on the waveform.
	 */
	public List<AudioRegion> getMarks() 
	{
        List<AudioRegion> list = new ArrayList<AudioRegion>();
        Iterator<String> iter = regions.keySet().iterator();
        while(iter.hasNext()) 
        {
            String key = iter.next();
            AudioRegion r = regions.get(key);
            if(r.isMark()) 
            	list.add(r);
        }
        return list;
	}

	/**
	 * Returns the play selector
	 */
	public AudioRegion getPlay() 
	{
		return getRegion("play");
	}
	
	float getPlayPos() 
	{
		return getPlay().getStart();
	}
	
	float getPlayTime() 
	{
		// Converts a sample index into seconds: with 44100 samples per channel and a duration of
		// 10, index 22050 gives 5.0. Throws if no "play" region exists.
		return getPlay().getStart() / (float)samplesPerChannel() * duration;
	}
	
	/**
	 * Returns an handle to one of the regions.
	 */
	public AudioRegion getRegion(String key) 
	{
		return regions.get(key);
	}
	
	public float getRegionStartTime(AudioRegion r) 
	{
		// If channels is 0 or the data is empty, samplesPerChannel is 0 and the float division
		// yields NaN or infinity rather than throwing.
		return r.getStart() / (float)samplesPerChannel() * duration;
	}
	
	public float getRegionStopTime(AudioRegion r) 
	{
		return r.getStop() / (float)samplesPerChannel() * duration;
	}
	
	/**
	 * Returns a single sample of the given channel.
	 */	
	public int getSample(int channel, int x) 
	{
		// Samples are interleaved by channel: with 2 channels, frame 3 of channel 1 is at index 7.
		// Positions past the end read as silence.
		int pos = (int)(x * channels + channel);
		if(pos >= data.size())
			return 0;
		return data.get(pos).shortValue();
	}

	/**
	 * Returns the selector object
	 */
	public AudioRegion getSelected() 
	{
		return getRegion("selected");
	}

	public float getSelectedStartTime() 
	{
		return getRegionStartTime(getSelected());
	}
	
	public float getSelectedStopTime() 
	{
		return getRegionStopTime(getSelected());
	}
	
	public float getStartTime(String key) 
	{
		return getRegionStartTime(getRegion(key));
	}
	
	public float getStopTime(String key) 
	{
		return getRegionStopTime(getRegion(key));
	}
	
	/**
	 * Resets all fields back to defaults to make this object usable again.
	 */
	public void reset()
	{
		duration = 0;
		channels = 0;
		rate = 0;
		regions.clear();
		data.clear();		
	}

	public int samplesPerChannel()
	{
		// Throws ArithmeticException when channels is 0 and data is non-empty, because the float
		// quotient becomes an int; with empty data the result is 0.
		return (int)(data.size() / channels);
	}
	
	/**
	 * Represents a
	 *   - region to be processed
	 *   - region to be selected
	 *   - point to be marked
	 *   - region to be looped for playback
	 */
	public class AudioRegion 
	{
		private int mStart;
		private int mStop;
		private boolean mMark;
		private String mName;
		
		public AudioRegion(String name) 
		{
			mStart = -1;
			mStop = -1;
			mMark = false;
			mName = name;
		}	
		
		public AudioRegion() 
		{
			this(null);
		}

		public int getStart() 
		{
			// Start and stop may be set in either order, so the getters return the lower and
			// higher bound.
			return Math.min(mStart,mStop);
		}
		
		public int getStop() 
		{
			return Math.max(mStart,mStop);
		}
	
		public boolean isActive() 
		{
			return mStart >= 0;
		}
		
		public boolean isMark() 
		{
			return mMark;
		}
		
		public boolean isRange() 
		{
			// A region is a range only when started and its two ends differ; a single click leaves
			// a point.
			return mStart >= 0 && mStop != mStart;
		}

		public void reset() 
		{
			mStart = -1;
			mStop = -1;
		}
		
		public void setMark() 
		{
			mMark = true;
		}
		
		public void start(int x) 
		{
			mStart = x;
			// Stop is reset to 0, so until stop() is called the region spans from 0 to the start
			// position.
			mStop = 0;
		}
		
		public void stop(int x) 
		{
			mStop = x;
		}
		
	}

}
