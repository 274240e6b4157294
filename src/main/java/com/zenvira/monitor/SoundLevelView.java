/*
 * Draws a horizontal level meter as a row of tinted bars from one shared drawable. setLevels turns
 * fractional levels into bar counts, using the column count measured in the last onDraw, then
 * requests a redraw. onDraw recomputes the column count from the width and paints the bars green,
 * yellow or red by their distance from the warning level. Until the first draw the column count is
 * 0, so every level maps to 0 bars.
 */
package com.zenvira.monitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class SoundLevelView extends View {

    private final Drawable barDrawable;

    private int barWidth;
    private int barHeight;
    private int warnBars = 0;
    private int activeBars = 0;
    private int peakBars = 0;

    private int columnCount = 0;
    public SoundLevelView(Context context, AttributeSet attr) {
        super(context, attr);

        this.barDrawable = ContextCompat.getDrawable(context, R.drawable.rect);
        this.barWidth = 4;
        // Fallback size of 4 by 46 px applies when the drawable is missing; otherwise its
        // intrinsic size sets bar pitch and height, and the minimum width fits 10 bars.
        this.barHeight = 46;

        if (this.barDrawable != null) {
            barWidth = this.barDrawable.getIntrinsicWidth();
            barHeight = this.barDrawable.getIntrinsicHeight();
        }

        this.setMinimumWidth(barWidth * 10);
        this.setMinimumHeight(barHeight);
    }

    public void setLevels(double value, double warning, double peak) {
        // Levels are fractions of the meter width: with 100 columns, 0.5 lights 50 bars and a
        // warning of 0.6 puts the warning boundary at bar 60.
        activeBars = (int)(value * columnCount);
        warnBars = (int)(warning * columnCount);
        peakBars = (int)(peak * columnCount);
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable background = getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.BLACK);
        }

        if (this.barDrawable == null) {
            return;
        }

        // With a width of 400 and a barWidth of 4, this gives (400 + 3) / 4 = 100 columns.
        columnCount = (int) ((getWidth() + 3) / barWidth);

        // Bars up to the active level are tinted by their distance from the warning level;
        // one extra bar past the active level is drawn white.
        for (int i = 0; i <= activeBars + 1; i++) {

            int colour;
            if (i > activeBars) {
                colour = Color.WHITE;
            } else if (i <= warnBars - 10) {
                colour = Color.GREEN;
            } else if (i <= warnBars + 10) {
                colour = Color.YELLOW;
            } else {
                colour = Color.RED;
            }

            // The shared drawable's filter is set again before each bar, so the previous bar's
            // colour never carries over.
            barDrawable.setColorFilter(colour, PorterDuff.Mode.MULTIPLY);

            // Bar i ends at i * barWidth and starts 3 px past the end of the previous slot, inset
            // 3 px top and bottom, which leaves a gap between bars.
            barDrawable.setBounds(((i - 1) * barWidth) + 3, 3, (i * barWidth), barHeight - 3);
            barDrawable.draw(canvas);
        }
    }

}
