/*
 * Shows an image and, when the crosshair is enabled, draws a draggable focus marker over it. The
 * marker's position is kept as fractions from 0 to 1 of the displayed image area. onLayout
 * computes that aspect-fitted, centered area and places the marker from the stored fractions.
 * moveFocusTo clamps the marker inside the area and derives the fractions back, touch events drive
 * moveFocusTo, and onDraw paints the marker. getFocusX and getFocusY therefore give the chosen
 * point independent of view size.
 */
package com.zenvira.whitenoise.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenvira.whitenoise.library.R;

public class PhotoView extends ImageView  {

    public interface PhotoUpdateListener {

    }

    /**
     * The marker image and its current on-screen rectangle, which moveFocusTo keeps inside
     * imageRect.
     */
    private Bitmap focusBitmap;
    private RectF focusRect;
    /**
     * The area the image occupies inside the view after aspect fitting, in view coordinates; it is
     * all zero until the first layout.
     */
    private RectF imageRect;
    private Paint paint;

    /**
     * Focus as fractions of imageRect, starting at the center.
     */
    private float focusX = 0.5f;
    private float focusY = 0.5f;

    private float touchDownX = 0;
    private float touchDownY = 0;
    private boolean touchStarted = false;
    private boolean dragged = false;

    /**
     * Starts hidden, so no marker is drawn and touches pass straight to ImageView until
     * setCrosshairHidden(false).
     */
    private boolean crosshairHidden = true;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        final BitmapDrawable d = (BitmapDrawable) context.getResources().getDrawable(R.drawable.recording_focus);
        focusBitmap = d.getBitmap();
        focusRect = new RectF(0, 0, focusBitmap.getWidth(), focusBitmap.getHeight());
        imageRect = new RectF(0, 0, 0 ,0);

        paint = new Paint();
        paint.setColor(Color.RED);
    }

    /**
     * Centers the marker on (x, y), pushes it back inside imageRect, then stores its center as
     * fractions. Because the whole marker must fit, its center cannot reach the edges: with a 40
     * px marker in a 400 px wide area, the smallest focusX is 20 / 400 = 0.05.
     */
    private void moveFocusTo(float x, float y) {

        float left = x - (focusRect.width()/2);
        float top = y - (focusRect.height()/2);

        focusRect.offsetTo(left, top);

        if (focusRect.left <= imageRect.left) {
            focusRect.offsetTo(imageRect.left, focusRect.top);
        }

        if (focusRect.right >= imageRect.right) {
            focusRect.offsetTo(imageRect.right - focusRect.width(), focusRect.top);
        }

        if (focusRect.top <= imageRect.top) {
            focusRect.offsetTo(focusRect.left, imageRect.top);
        }

        if (focusRect.bottom >= imageRect.bottom) {
            focusRect.offsetTo(focusRect.left, imageRect.bottom - focusRect.height());
        }

        // Example: with area left 100 and width 400, a marker center at 300 gives (300 - 100) /
        // 400 = 0.5.
        setFocusX((focusRect.centerX() - imageRect.left) / imageRect.width());
        setFocusY((focusRect.centerY() - imageRect.top) / imageRect.height());

    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (!crosshairHidden) {
            canvas.drawBitmap(focusBitmap, null, focusRect, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        float vw = getMeasuredWidth();
        float vh = getMeasuredHeight();

        float dw = getDrawable().getIntrinsicWidth();
        float dh = getDrawable().getIntrinsicHeight();

        //
        // Scale to maintain aspect ratio
        //
        if (vh / dh <= vw / dw) {
            // Height is the tighter fit, so the width shrinks. A 1000x500 view with a 400x400
            // drawable gives ratios 1.25 and 2.5, so the area becomes 500x500.
            vw = dw * vh / dh;
        } else {
            // Width is the tighter fit, so the height shrinks to keep the drawable's ratio.
            vh = dh * vw / dw;
        }

        //
        // Center the image area in the view
        //
        float dx = getWidth() / 2;
        // dx and dy are both in the view's own coordinates, matching touch and draw positions.
        float dy = getHeight() / 2;

        imageRect.left = dx - (vw / 2);
        imageRect.right = dx + (vw / 2);
        imageRect.top = dy - (vh / 2);
        imageRect.bottom = dy + (vh / 2);

        // Re-applies the stored fractions so the marker keeps its relative spot when the view is
        // resized.
        float x = (imageRect.width() * focusX);
        float y = (imageRect.height() * focusY);
        moveFocusTo(x + imageRect.left, y + imageRect.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With the crosshair hidden, touches are handled as in a plain ImageView.
        if (crosshairHidden) {
            return super.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            // Only presses inside the image area can start a drag.
            if (imageRect.contains(touchDownX, touchDownY)) {
                touchStarted = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchStarted) {
                float x = event.getX();
                float y = event.getY();

                float dx = Math.abs(x - touchDownX);
                float dy = Math.abs(y - touchDownY);

                // A 10 px slop in either axis separates a drag from a tap; moves below the slop
                // are still consumed while a touch is active.
                if (dx >= 10 || dy >= 10) {
                    dragged = true;
                    moveFocusTo(x, y);
                    postInvalidate();
                }
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Consumes the event only when a drag happened, so a tap still reaches ImageView's own
            // handling.
            boolean shouldConsume = touchStarted && dragged;
            touchDownX = 0;
            touchDownY = 0;
            touchStarted = false;
            dragged = false;
            if (shouldConsume) {
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The release point sets the focus even without a drag, clamped into the image area.
            moveFocusTo(event.getX(), event.getY());
            postInvalidate();
            boolean shouldConsume = touchStarted && dragged;
            touchDownX = 0;
            touchDownY = 0;
            touchStarted = false;
            dragged = false;
            if (shouldConsume) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setCrosshairHidden(boolean hidden) {
        crosshairHidden = hidden;
        postInvalidate();
    }

    /**
     * Clamps to 0..1, so -0.2 becomes 0 and 1.3 becomes 1.
     */
    public void setFocusX(float x) {
        if (x < 0.0f) {
            x = 0.0f;
        }
        focusX = x > 1.0f ? 1.0f : x;
    }

    public void setFocusY(float y) {
        if (y < 0.0f) {
            y = 0.0f;
        }
        focusY = y > 1.0f ? 1.0f : y;
    }

    public void setPhotoUpdateListener(PhotoUpdateListener listener) {

    }
}
