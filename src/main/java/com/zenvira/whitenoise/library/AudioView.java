/*
 * Draws a static waveform of the first sound in an uncompressed .wnd file. setAudioFilePath runs
 * loadSamples, which opens the file through WhiteNoiseData and passes the raw PCM bytes to
 * setupDataFromStream to fill mAudioData, then queues a redraw. onDraw gives each channel a
 * horizontal band of the view height. For each pixel column it fills a rectangle from the lowest
 * to the highest sample that column covers, then overlays zero lines and channel dividers. All
 * draw helpers share one Paint and a few preallocated RectF/PointF objects, so each helper sets
 * colour and style again before drawing.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.library.RAFStream;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class AudioView extends View {
	
	public static final String TAG = "AudioView";
	
	private String mAudioFilePath;
	private AudioData mAudioData;
	private Context mViewContext;
	private RectF mDrawRect;
	private RectF mCanvasRect;
	private RectF mSelectionRect;
	private PointF mRegionPoint1;
	private PointF mRegionPoint2;
	private Paint mDrawPaint;
	/**
	 * When this is a range, getSampleStart/getSampleStop and the sample-to-pixel mappings use only
	 * that span; otherwise they use the whole clip.
	 */
	private AudioData.AudioRegion mZoom;
	private int mTintColor = 0xFFFFFFFF;
	private int mBackgroundColor = 0xFF000000;
	
	public AudioView(Context context) {
		super(context);
		init(context, null, 0);
	}
	
	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public AudioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	private void drawLine(Canvas canvas, PointF start, PointF stop, int color) {
		mDrawPaint.setColor(color);
		mDrawPaint.setStyle(Paint.Style.FILL);
		canvas.drawLine(start.x, start.y, stop.x, stop.y, mDrawPaint);
	}
	
	/**
	 * Shades a range region with a fill and outline at one-third brightness, or draws one white
	 * vertical line at its start for a point region; a null or inactive region draws nothing.
	 */
	private void drawRegion(Canvas canvas, AudioData.AudioRegion region, RectF rect, int color) {
		if (region == null || !region.isActive()) return;
		
		// Calculate region selection
		float x1 = samplePosInView(region.getStart(), rect.width());
		float x2 = samplePosInView(region.getStop(), rect.width());
		float width = x2 - x1;
		mSelectionRect.set(x1, rect.top, x1 + width, rect.top + rect.height());
		
		if (region.isRange()) {
			// Each RGB component is divided by three and alpha becomes opaque, so 0xFFCCCCCC turns
			// into rgb(68, 68, 68).
			int darkColor = Color.rgb((int)((float)Color.red(color) / 3.0f), (int)((float)Color.green(color) / 3.0f), (int)((float)Color.blue(color) / 3.0f));
			fillRect(canvas, mSelectionRect, darkColor);
			strokeRect(canvas, mSelectionRect, 1, darkColor);
			
		} else {
			mRegionPoint1.set(mSelectionRect.left, mSelectionRect.top);
			mRegionPoint2.set(mSelectionRect.left, mSelectionRect.top + mSelectionRect.height());
			drawLine(canvas, mRegionPoint1, mRegionPoint2, Color.WHITE);
		}
	}
	
	private void fillRect(Canvas canvas, RectF rect, int color) {
		mDrawPaint.setColor(color);
		mDrawPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect, mDrawPaint);
	}
	
	private float normalize(float value) {
		if (value < 0) {
			return 0;
		} else if (value > 1) {
			return 1;
		}
		return value;
	}
	
	/**
	 * Scans samples start..stop inclusive and returns the largest, starting from the caller's
	 * seed, so the seed comes back unchanged if no sample exceeds it.
	 */
	private short getMaxInRange(int channel, int start, int stop, short max) {
		for (int i = start; i<=stop; i++) {
			short value = (short)mAudioData.getSample(channel, i);
			if (value > max) {
				max = value;
			}
		}
		return max;
	}
	
	/**
	 * Mirror of getMaxInRange: returns the smallest sample in start..stop inclusive, or the seed
	 * if none is lower.
	 */
	private short getMinInRange(int channel, int start, int stop, short min) {
		for (int i = start; i<=stop; i++) {
			short value = (short)mAudioData.getSample(channel, i);
			if (value < min) {
				min = value;
			}
		}
		return min;
	}
	
	/**
	 * First sample index of the visible span: the zoom start when mZoom is a range, otherwise 0.
	 */
	private int getSampleStart() {
		if (mZoom != null && mZoom.isRange()) {
			return mZoom.getStart();
		}
		return 0;
	}
	
	/**
	 * Last visible sample index, inclusive: the zoom stop when mZoom is a range, otherwise the
	 * final sample of the clip.
	 */
	private int getSampleStop() {
		if (mZoom != null && mZoom.isRange()) {
			return mZoom.getStop();
		}
		return mAudioData.samplesPerChannel()-1;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.getWidth();
		int height = canvas.getHeight();
		
		mCanvasRect.set(0, 0, getWidth(), getHeight());
		
		canvas.drawColor(mBackgroundColor);
		
		// The 3 px outline is stroked on the full view bounds, then mCanvasRect is inset by the
		// same amount so the waveform columns fall inside it.
		int borderSize = 3;
		int borderColor = 0xFFCCCCCC;
		strokeRect(canvas, mCanvasRect, borderSize, borderColor);
		
		mCanvasRect.left += borderSize;
		mCanvasRect.right -= borderSize;
		mCanvasRect.top += borderSize;
		mCanvasRect.bottom -= borderSize;
		
		if (mAudioData != null && mAudioData.data.size() > 0) {
			
			// This is integer division before conversion, so a 301 px canvas with 2 channels gives
			// 150 px bands.
			float channelHeight = height / mAudioData.channels;
			float AMP = 65536.0f;
			// A sample's offset from its band centre is value * channelHeight / 65536, so a
			// full-scale ±32767 reaches about half a band: roughly 100 px in a 200 px band.
			float SCALE = channelHeight / AMP;
			
			// Draw each channel
			for (int channel = 0; channel<mAudioData.channels; channel++) {
			
				final float FULL_WIDTH = mCanvasRect.width();
				final float x1 = mCanvasRect.left;
				final float x2 = mCanvasRect.right;
				final float point_center = (float)(channel+0.5f)*channelHeight;
			
				// Draw samples as filled rectangles.
				for (float x = x1; x<=x2-1; x+=1.0f) {
					float v1 = (x - x1) / FULL_WIDTH;
					float v2 = (x + 1.0f - x1) / FULL_WIDTH;
					v1 = normalize(v1);
					v2 = normalize(v2);
					
					final float RANGE = mAudioData.samplesPerChannel()-1;
					int i1 = Math.round(v1*RANGE);
					int i2 = Math.round(v2*RANGE);
					
					// The seeds are -32767 for the maximum and 32767 for the minimum; masking and
					// casting back to short leaves these values as they are.
					short vmax = (short)(-32767 & 0xFFFF);
					vmax = getMaxInRange(channel, i1, i2, vmax);
					
					short vmin = (short)(32767 & 0xFFFF);
					vmin = getMinInRange(channel, i1, i2, vmin);
					
					// Canvas y grows downward, so negative samples land above the band centre and
					// positive ones below it.
					float rmin = point_center + (vmin * SCALE);
					float rmax = point_center + (vmax * SCALE);
					float rheight = rmax - rmin;
					
					mDrawRect.set(x, rmin, x + 1, rmin + rheight);
					// Columns whose minimum and maximum nearly match, such as silence, are raised
					// to a 1 px height so they stay visible.
					if (mDrawRect.height() < 1.0f) {
						mDrawRect.set(mDrawRect.left, mDrawRect.top, mDrawRect.right, mDrawRect.top + 1);
					}
					
					fillRect(canvas, mDrawRect, mTintColor);
				}
			}
			
			// Draw Zero levels
			for (int channel = 0; channel<mAudioData.channels; channel++) {
				float yPos = ((float)channel*channelHeight) + (channelHeight*0.5f);
				mDrawRect.set(mCanvasRect.left, yPos, mCanvasRect.right, yPos + 1);
				fillRect(canvas, mDrawRect, 0xFFCCCCCC);
			}
			
			// Draw channel divides
			if (mAudioData.channels > 1) {
				for (int channel = 1; channel<mAudioData.channels; channel++) {
					float yPos = (mCanvasRect.top + ((float)channel*channelHeight));
					mDrawRect.set(mCanvasRect.left, yPos, mCanvasRect.right, yPos + 1);
					fillRect(canvas, mDrawRect, 0xFF444444);
				}
			}
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		postInvalidate();
	}
	
	public void setTintColor(int color) {
		mTintColor = color;
		postInvalidate();
	}
	
	/**
	 * Preallocates the scratch objects that the draw helpers overwrite on every call; attrs and
	 * defStyle are not read.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		mViewContext = context;
		mCanvasRect = new RectF();
		mSelectionRect = new RectF();
		mDrawRect = new RectF();
		mRegionPoint1 = new PointF();
		mRegionPoint2 = new PointF();
		mDrawPaint = new Paint();
	}

	/**
	 * Loading runs synchronously on the calling thread before the redraw is queued. An early
	 * rejection in loadSamples keeps the previous mAudioData, while setupDataFromStream replaces
	 * it even if reading then fails partway.
	 */
	public void setAudioFilePath(String path) {
		mAudioFilePath = path;
		loadSamples();
		postInvalidate();
	}
	
	private void loadSamples() {
		
		try {
			if (mAudioFilePath == null) return;
			
			// Only paths ending in "wnd" are read. Of those, only the first sound is used, and it
			// counts as uncompressed only when its data size equals its sound size.
			if (mAudioFilePath.endsWith("wnd")) {
				// Try to load as wnd.
				RAFStream stream = new RAFStream(new File(mAudioFilePath));
				WhiteNoiseData wnd = new WhiteNoiseData(mViewContext, stream);
				if (!wnd.isValid() || wnd.getSoundCount()==0) {
					wnd.close();
					Log.e(TAG, "No sound data found in: " + mAudioFilePath);
					return;
				}
				WhiteNoiseData.WNDSoundHeader header = wnd.getSound(0);
				if (header.dataSize!=header.soundSize) {
					wnd.close();
					Log.e(TAG, "Compressed format not supported.");
					return;
				}
				// The WhiteNoiseData is closed only after setupDataFromStream has finished reading
				// its backing stream.
				setupDataFromStream(wnd.getBackingStream(), header.offset, header.soundSize, header.rate, header.channels);
				wnd.close();
				
			} else {
				Log.e(TAG, "Unknown audio file at path: " + mAudioFilePath + " -- " + TAG + " can only read uncompressed wnd files.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to read file: " + e.getMessage());
		}
	}
	
	/**
	 * Maps a sample index to an x offset within width, relative to the visible sample span. With
	 * span 0..1000, sample 250 and width 400, the result is 0.25 * 400 = 100. Returns -1 when no
	 * audio is loaded.
	 */
	private float samplePosInView(int samplePos, float width) {
		if (mAudioData==null) {
			return -1;
		}
		final int startSample = getSampleStart();
		final int stopSample = getSampleStop();
		final int samples = stopSample - startSample;
		final int dif = samplePos - startSample;
		final float perc = (float)dif / (float)samples;
		return perc * width;
	}
	
	private void setupDataFromStream(InputStream stream, int offset, int length, int rate, int channels) {
		
		try {
			mAudioData = new AudioData();
			mAudioData.rate = rate;
			mAudioData.channels = channels;
			// Byte length divided by channels * 2 bytes * rate: 176400 bytes of 2-channel 44100 Hz
			// audio give 1.0 s.
			mAudioData.duration = (float)length / (channels * 2 * rate);
			
			Log.d(TAG, String.format(Locale.US, "Loading data of size: %d offset: %d rate: %d channels: %d duration: %f", length, offset, rate, channels, mAudioData.duration));
			
			// Skip forward to the offset.
			stream.reset();
			int skip = 0;
			while (skip < offset) {
				long skipped = stream.skip(offset - skip);
				if (skipped < 0) {
					Log.e(TAG, "Failed to skip to offset in stream.");
					return;
				}
				skip += skipped;
			}
			
			// Reading stops after rate * channels / 4 bytes, e.g. 22050 bytes (11025 samples) for
			// 44100 Hz stereo.
			int top = rate * channels / 4;
			
			// Read samples. Each sample is 2 bytes.
			int bytesRead = 0;
			int prevRead = 0;
			
			byte[] buffer = new byte[2];
			while (bytesRead < top) {
				int read  = stream.read(buffer, 0, 2);
				// End of stream is retried up to three times before the loop stops; samples
				// already added stay in mAudioData.
				if (read<0) {
					if (prevRead < 3) {
						prevRead += 1;
						Log.e(TAG, "Failed to read complete buffer. Retrying...");
						continue;
					} else {
						Log.e(TAG, "Failed to read complete buffer. Stopping...");
						break;
					}
				}
				
				// Samples are little-endian: buffer[0] is the low byte and buffer[1] the high
				// byte, combined into a signed 16-bit value.
				short value = (short)(((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF));
				bytesRead += read;
				mAudioData.data.add(value);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to setup audio data: " + e.getMessage());
		}
	}
	
	private void strokeRect(Canvas canvas, RectF rect, int strokeWidth, int color) {
		mDrawPaint.setColor(color);
		mDrawPaint.setStrokeWidth(strokeWidth);
		mDrawPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rect, mDrawPaint);
	}
	
	/**
	 * Inverse of samplePosInView: clamps viewPos to [0, viewRange], takes it as a fraction, and
	 * adds 0.5 before truncating so the result rounds to the nearest sample. With viewRange 400,
	 * viewPos 100 and span 0..1000: 0.5 + 250 = 250.5, returned as 250. Returns -1 with no audio.
	 */
	private int viewPosToSample(float viewPos, float viewRange) {
		if (mAudioData == null) {
			return -1;
		}
		
		float ratio = viewPos;
		if (ratio < 0) {
			ratio = 0;
		} else if (ratio > viewRange) {
			ratio = viewRange;
		}
		ratio /= viewRange;
		
		final int startSample = getSampleStart();
		final int stopSample = getSampleStop();
		final int samples = stopSample - startSample;
		
		float mult = startSample + 0.5f + (samples * ratio);
		return (int)mult;
	}
}
