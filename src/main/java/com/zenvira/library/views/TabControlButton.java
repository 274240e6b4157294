/*
 * SegmentedControlButton styled through the theme's tabControlButtonStyle attribute; only the XML
 * inflation constructor exists.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvira.library.R;

public class TabControlButton extends SegmentedControlButton {

    public TabControlButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.tabControlButtonStyle);
    }
}
