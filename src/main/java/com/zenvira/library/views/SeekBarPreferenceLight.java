/*
 * Uses the same seek bar preference with the light row layout in place of the default one.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvira.library.Log;
import com.zenvira.library.R;

public class SeekBarPreferenceLight extends SeekBarPreference
{
    private final String TAG = getClass().getName();

    public SeekBarPreferenceLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreferenceLight(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        // This local shadows the base class field, so setTitleTextColor does not affect the layout
        // returned here.
        ViewGroup mParentLayout = null;
        try {
            // inflate the XML layout for the preference
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mParentLayout = (ViewGroup)li.inflate(R.layout.seek_bar_preference_light, parent, false);
        }
        catch(Exception e) {
            Log.logException( TAG, "Error creating seek bar preference", e);
        }

        return mParentLayout;
    }

}
