/*
 * Provides a preference row whose integer value is chosen with a seek bar, with its range, units
 * and step read from XML attributes. One SeekBar is created in the constructor and outlives the
 * row views: onCreateView inflates a row layout, onBindView moves the seek bar into that row, and
 * updateView shows the current value. Moving the bar maps progress back to a value, snaps it to
 * the step, clamps it to min..max, asks any change listener, and then persists it. The stored
 * value is always min plus the seek bar's progress.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.Log;
import com.zenvira.library.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getName();

    /**
     * The max attribute comes from the Android namespace, while min, units and interval come from
     * the custom one.
     */
    private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
    private static final String TMSOFTNS = "http://zenvira.com";
    /**
     * Used by onGetDefaultValue when the defaultValue attribute is missing.
     */
    private static final int DEFAULT_VALUE = 50;

    private TextView mStatusText;
    private ViewGroup mParentLayout;
    private SeekBar mSeekBar;

    /**
     * These defaults apply until setValuesFromXml replaces them, and that happens during
     * construction.
     */
    private int mMaxValue      = 100;
    private int mMinValue      = 0;
    private int mInterval      = 1;
    private String mUnitsLeft  = "";
    private String mUnitsRight = "";
    
    /**
     * Kept so a color set before inflation can be applied once the layout exists.
     */
    private int mTitleTextColor = Color.BLACK;
    
    /**
     * Always within min..max, and the seek bar progress is this minus mMinValue.
     */
    private int mCurrentValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        initPreference(context, attrs);
    }

    /**
     * Returns the default only when the attribute is absent, so an empty string in XML is kept as
     * is.
     */
    private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue){
        String value = attrs.getAttributeValue(namespace,name);
        
        if (value == null) {
        	value = defaultValue;
        }
        
        return value;
    }
    
    /**
     * The range must be read before setMax. For example, max 100 and min 20 give a bar from 0 to
     * 80. The seek bar also receives the same XML attributes.
     */
    private void initPreference(Context context, AttributeSet attrs) {
        setValuesFromXml(attrs);
        mSeekBar = new SeekBar(context, attrs);
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    private void setValuesFromXml(AttributeSet attrs)
    {
        mMaxValue = attrs.getAttributeIntValue(ANDROIDNS,"max",100);
        mMinValue = attrs.getAttributeIntValue(TMSOFTNS,"min",0);
        mUnitsLeft = getAttributeStringValue(attrs,TMSOFTNS,"unitsLeft","");
        
        String units = getAttributeStringValue(attrs,TMSOFTNS,"units","");
        // If unitsRight is not set, the plain units attribute is used as its fallback.
        mUnitsRight = getAttributeStringValue(attrs,TMSOFTNS,"unitsRight", units);
        // A non-numeric interval is logged, and the step stays 1.
        try {
        	String newInterval = attrs.getAttributeValue( TMSOFTNS, "interval");
        	if (newInterval != null) {
        		mInterval = Integer.parseInt(newInterval);
        	}
        }
        catch(Exception e) {
        	Log.logException( TAG, "Invalid interval value", e);
        }
    }


    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        try {
            // move our seekbar to the new view we've been given
            ViewParent oldContainer = mSeekBar.getParent();
            // If the layout lacks this container, newContainer is null, and the exception is
            // caught below. The value display still runs afterwards.
            ViewGroup newContainer = (ViewGroup)view.findViewById(R.id.seekBarPrefBarContainer);
            // A view can have only one parent, so the shared seek bar must leave its old row
            // before being added here.
            if (oldContainer != newContainer) {
                // remove the seekbar from the old view
                if (oldContainer != null) {
                    ((ViewGroup)oldContainer).removeView(mSeekBar);
                }
                // remove the existing seekbar (there may not be one)
                newContainer.removeAllViews();
                // add the seekbar to the new layout
                newContainer.addView(mSeekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "Error binding view: " + ex.toString());
        }

        updateView(view);
    }

    /**
     * Update a SeekBarPreference view with our current state
     */
    protected void updateView(View view) {
    	
        // A missing view id throws and is logged, which skips the remaining steps.
        try {
            // Cached so onProgressChanged can update the label while dragging.
            mStatusText = (TextView)view.findViewById(R.id.seekBarPrefValue);
    		mStatusText.setText(String.valueOf(mCurrentValue));
    		mStatusText.setMinimumWidth(30);
            mSeekBar.setProgress(mCurrentValue - mMinValue);
            
            TextView unitsRight = (TextView)view.findViewById(R.id.seekBarPrefUnitsRight);
            unitsRight.setText(mUnitsRight);
            TextView unitsLeft = (TextView)view.findViewById(R.id.seekBarPrefUnitsLeft);
            unitsLeft.setText(mUnitsLeft);
        }
        catch (Exception e) {
            Log.logException( TAG, "Error updating seek bar preference", e);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The base view is discarded, and the inflated custom layout is returned instead.
        super.onCreateView(parent);

        try {
            // inflate the XML layout for the preference
        	
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list adds the returned row itself. The parent only
            // supplies the layout params.
            mParentLayout = (ViewGroup)li.inflate(R.layout.seek_bar_preference, parent, false);
            // Applies any color set before inflation.
            setTitleTextColor(mTitleTextColor);
        }
        catch(Exception e) {
            Log.logException( TAG, "Error creating seek bar preference", e);
        }
        
        // This is null if inflation failed.
        return mParentLayout;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        int defaultValue = a.getInt(index, DEFAULT_VALUE);
        return defaultValue;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
    {
    	// Map progress back to a value, snap it to the interval, then keep it within min..max.
    	int adjustedValue = value + mMinValue;
    	// Adjust to reflect the interval
        if (mInterval != 1 && adjustedValue%mInterval != 0) {
        	// With min 0 and interval 5, progress 12 gives 12/5 = 2.4, which rounds to 2, giving
        	// 10. Progress 13 gives 2.6, which rounds to 3, giving 15.
        	adjustedValue = Math.round( ((float)adjustedValue)/mInterval ) * mInterval;
        }
   		// Snapping can overshoot the range. With max 98 and interval 5, progress 98 rounds up to
   		// 100 and is clamped to 98.
   		if (adjustedValue > mMaxValue ) {
    		adjustedValue = mMaxValue;
    	}
    	else if (adjustedValue < mMinValue ){
    		adjustedValue = mMinValue;
    	}
        
        // If the listener rejects the value, the bar is put back at the last accepted value, and
        // nothing is stored.
        if (!callChangeListener(adjustedValue)){
        	seek.setProgress(mCurrentValue-mMinValue); 
        	return; 
        }
        
        mCurrentValue = adjustedValue;
        // mStatusText is set only once updateView has run, so the label is updated only when bound.
        if (mStatusText != null) {
        	mStatusText.setText(String.valueOf(adjustedValue));
        }
        // The value is persisted on every step, while notifyChanged waits until the drag ends.
        persistInt(adjustedValue);
        
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}

    /**
     * Rebinds the row once the drag ends rather than on every step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seek) {notifyChanged();}

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Mirrors the state onto the seek bar, which is not a view the base preference manages.
        mSeekBar.setEnabled(enabled);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue)
    {
    	if (restore) {
    		// Falls back to the current field value when nothing has been persisted yet.
    		mCurrentValue = this.getPersistedInt(mCurrentValue);
    	}
    	else {
	    	int temp = 0;
	        try 
	    	{
	    		// onGetDefaultValue supplies an Integer. Any other type is logged, and 0 is stored
	    		// instead.
	    		temp = (Integer)defaultValue;
	    	}
	    	catch(Exception ex)
	        {
	    		Log.e(TAG, "Invalid default value: " + defaultValue.toString());
	        }
	        this.persistInt(temp);	        	
			mCurrentValue = temp;
    	}
    }
    
    /**
     * Allow public access to force our preference value to a new number
     */
    public void setPrefValue(int value)
    {
    	// Clamps like onProgressChanged but skips snapping and the change listener, then stores
    	// the value and rebinds.
    	if (value > mMaxValue) {
    		value = mMaxValue;
    	}
    	else if (value < mMinValue) {
    		value = mMinValue;
    	}   	

    	mCurrentValue = value;
    	mSeekBar.setProgress(mCurrentValue - mMinValue);
    	persistInt(value);
    	notifyChanged();
    }

    /**
     * Change the color of the main text view
     */
    public void setTitleTextColor(int color) {
    	mTitleTextColor = color;
    	// Before inflation, only the field is updated, and onCreateView applies it later.
    	if (mParentLayout != null)
    	{
    		TextView text = (TextView)mParentLayout.findViewById(android.R.id.title);
    		if (text != null)
    		{
    			text.setTextColor(mTitleTextColor);
    		}
    	}
    }
}
