/*
 * Draws a postcard bitmap centered in the view, with an optional picture on the card's left half
 * and handwriting-font text that takes the right half when there is a picture, or the whole card
 * otherwise. The post text sits at the top; the action and sub-action lines are stacked at the
 * bottom. initCommon picks the asset, paddings, text sizes and swipe threshold once, from the
 * display width. Dragging moves the card by updating mOffsetX/mOffsetY and redrawing. On release
 * the card slides out if the drag passed mSwipeOffset, or snaps back if not. A tap inside the card
 * scales it out and reports tapped=true to the DismissListener; a tap outside or a swipe slides it
 * out and reports false.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.zenvira.library.R;
import com.zenvira.library.Log;

import java.io.IOException;

public class PostCardView extends View {

    public static final String TAG = "PostCardView";

    /**
     * This interface can be used to notify listeners when the post card view
     * is dismissed.
     */
    public interface DismissListener {
        /**
         * Called to notify listeners that the view needs to be dismissed
         *
         * @param tapped true if the view was tapped
         */
        public void dismissView(boolean tapped);
    }

    private Context mAppContext;
    private DismissListener mDismissListener;

    private Bitmap mPostcardImage; // The base postcard image.
    private Bitmap mPostImage; // The optional bitmap for the post.

    private String mPostText; // Optional message or text when the card is shown.
    private String mActionText; // Optional action to take button
    private String mSubActionText; // Optional sub-action to take button
    private String mPostUrl; // Optional URL the user can go to.

    private TextPaint mTextPaint;
    private TextPaint mActionTextPaint;
    private TextPaint mSubActionTextPaint;
    private Paint mDebugPaint;

    /**
     * Allocated once in initCommon and rewritten on every draw, so onDraw allocates no rectangles.
     */
    private Rect mTextRect;
    private Rect mActionTextRect;
    private Rect mSubActionTextRect;
    private Rect mDstImageRect;

    /**
     * Each layout is built lazily on the first draw, with the width available then, and reused
     * afterwards; text set after that first draw is not laid out again.
     */
    private StaticLayout mTextLayout;
    private StaticLayout mActionTextLayout;
    private StaticLayout mSubActionTextLayout;

    // Dimensions
    private Rect mCardRect; // The dimensions of the drawable card
    private DisplayMetrics mDisplayMetrics;
    private int mPadding; // The padding between components
    private int mRightTopPadding; // The top padding of the text area.
    /**
     * Compared with the absolute drag distance on each axis separately.
     */
    private int mSwipeOffset; // The movement offset before we dismiss the view.

    // Misc
    private Typeface mHandwritingType;

    // Offset
    private int mOffsetX; // X swipe offset (off center)
    /**
     * Both offsets are the down point minus the current point, so positive means the finger moved
     * left or up; onDraw subtracts them from the centered position, which keeps the card under the
     * finger.
     */
    private int mOffsetY; // Y swipe offset (off center)
    private float mDownX = 0; // The first down swipe point
    private float mDownY = 0;

    private boolean mIsTouchingCard = false; // Track if we're touching the card

    /**
     * While true, drag handling is skipped, although the gesture detector still sees events.
     */
    private boolean mIsAnimating = false; // Status to see whether we're animating
    private String mContentTag; // Tag indicating source of the content.
    /**
     * Fed every touch event before the drag logic, so it can recognise single taps.
     */
    private GestureDetector mDetector;

    public PostCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public PostCardView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        initCommon(context);
    }

    public PostCardView(Context context) {
        super(context);
        initCommon(context);
    }

    /**
     * fillAfter keeps the card in its final scaled state until the activity closes. mIsAnimating
     * is true from start to end, so drags are ignored meanwhile, and the listener receives
     * openLink once the animation ends.
     */
    private void animateOutScale(final boolean openLink) {
        Animation animation = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_scale);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mIsAnimating = false;
                if (mDismissListener != null) mDismissListener.dismissView(openLink);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                mIsAnimating = true;
            }
        });

        startAnimation(animation);
    }

    /**
     * Chooses a direction per axis from the sign of the offset. Positive mOffsetX loads
     * pc_out_left, while zero or negative loads pc_out_right; negative mOffsetY loads
     * pc_out_bottom, otherwise pc_out_top. Both axes run together in one set, so a diagonal swipe
     * exits diagonally. Example: a plain tap outside calls this with (true, false) and an mOffsetX
     * of 0, which slides the card right.
     */
    private void animateOutSlide(boolean hasXOffset, boolean hasYOffset) {

        Animation innerAnimationX = null;
        Animation innerAnimationY = null;

        if (hasXOffset) {
            if (mOffsetX > 0) {
                innerAnimationX = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_left);
            } else {
                innerAnimationX = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_right);
            }
        }

        if (hasYOffset) {
            if (mOffsetY < 0) {
                innerAnimationY = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_bottom);
            } else {
                innerAnimationY = AnimationUtils.loadAnimation(mAppContext, R.anim.pc_out_top);
            }
        }

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mIsAnimating = false;
                if (mDismissListener != null) mDismissListener.dismissView(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                mIsAnimating = true;
            }
        };

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(listener);
        if (null != innerAnimationX) {
            animationSet.addAnimation(innerAnimationX);
        }

        if (null != innerAnimationY) {
            animationSet.addAnimation(innerAnimationY);
        }

        startAnimation(animationSet);
    }

    /**
     * No animation: zeroing the offsets and invalidating makes the next draw put the card straight
     * back at the center.
     */
    private void animateSnapBack() {
        mOffsetX = 0;
        mOffsetY = 0;
        postInvalidate();
    }

    public String getContentTag() {
        return mContentTag;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Get the parent view dimensions
        final int w = getWidth();
        final int h = getHeight();
        final int xCenter = w / 2;
        final int yCenter = h / 2;
        // The card is drawn at the decoded asset's own pixel size, not scaled to fit the view.
        final int aCardWidth = mPostcardImage.getWidth();
        final int aCardHeight = mPostcardImage.getHeight();
        final int aCardWidthHalf = aCardWidth / 2;
        final int aCardHeightHalf = aCardHeight / 2;

        // The postcard image will be centered inside the parent view.
        mCardRect.left = xCenter - aCardWidthHalf - mOffsetX;
        // Example: a 1080-wide view, a 900-wide card and mOffsetX -40 give left = 540 - 450 + 40 =
        // 130 and right = 1030.
        mCardRect.top = yCenter - aCardHeightHalf - mOffsetY;
        mCardRect.right = mCardRect.left + aCardWidth;
        mCardRect.bottom = mCardRect.top + aCardHeight;
        canvas.drawBitmap(mPostcardImage, null, mCardRect, null);

        // Get the layout bounds for placing the post image and text.
        mDstImageRect.left = mCardRect.left + mPadding;
        // The picture box is the card's left half, inset by mPadding on every side; drawBitmap
        // stretches the picture to that box whatever its aspect ratio.
        mDstImageRect.top = mCardRect.top + mPadding;
        mDstImageRect.right = mCardRect.left + aCardWidthHalf - mPadding;
        mDstImageRect.bottom = mCardRect.top + aCardHeight - mPadding;

        // Without a picture, the text area spans the card inset by mPadding and starts
        // mRightTopPadding below the card's top.
        int cardTextLeft = mCardRect.left + mPadding;
        int cardTextRight = mCardRect.left + aCardWidth - mPadding;
        int cardTextTop = mCardRect.top + mRightTopPadding;
        int cardTextBottom = mCardRect.top + aCardHeight - mPadding;

        if (mPostImage != null) {
            // The text starts exactly at the card's half-width line; only the picture's right
            // inset separates the two.
            cardTextLeft = mCardRect.left + aCardWidthHalf;
            cardTextRight = mCardRect.left + aCardWidth - mPadding;
            cardTextTop = mCardRect.top + mRightTopPadding;
            canvas.drawBitmap(mPostImage, null, mDstImageRect, null);
        }

        // Calculate the text bounds
        mTextRect.left = cardTextLeft;
        mTextRect.top = cardTextTop;
        mTextRect.right = cardTextLeft + (cardTextRight - cardTextLeft);
        mTextRect.bottom = cardTextTop + (cardTextBottom - cardTextTop);

        // The sub-action goes at the very bottom and the action goes above it. Each subtracts its
        // height from mTextRect.bottom, so the post text only gets the space left over.
        if (mSubActionText != null) {
            if (mSubActionTextLayout == null) {
                mSubActionTextLayout = new StaticLayout(mSubActionText, mSubActionTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            }

            // Example: a cardTextBottom of 1000 and a 60px sub-action layout give a top of 940.
            int cardSubActionTextStartY = cardTextBottom - mSubActionTextLayout.getHeight();

            mSubActionTextRect.left = cardTextLeft;
            mSubActionTextRect.top = cardSubActionTextStartY;
            mSubActionTextRect.right = cardTextLeft + mSubActionTextLayout.getWidth();
            mSubActionTextRect.bottom = cardSubActionTextStartY + mSubActionTextLayout.getHeight();

            mTextRect.bottom -= mSubActionTextLayout.getHeight();

            canvas.save();
            canvas.translate(cardTextLeft, cardSubActionTextStartY);
            mSubActionTextLayout.draw(canvas);
            canvas.restore();
        }

        if (mActionText != null) {
            if (mActionTextLayout == null) {
                mActionTextLayout = new StaticLayout(mActionText, mActionTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            }

            int cardActionTextStartY = cardTextBottom - mActionTextLayout.getHeight();

            if (mSubActionTextLayout != null) {
                // Lifts the action above the sub-action. Example: a bottom of 1000, an 80px action
                // and a 60px sub-action give an action top of 860.
                cardActionTextStartY -= +mSubActionTextLayout.getHeight();
            }

            mActionTextRect.left = cardTextLeft;
            mActionTextRect.top = cardActionTextStartY;
            mActionTextRect.right = cardTextLeft + mActionTextLayout.getWidth();
            mActionTextRect.bottom = cardActionTextStartY + mActionTextLayout.getHeight();

            mTextRect.bottom -= mActionTextLayout.getHeight();

            canvas.save();
            canvas.translate(cardTextLeft, cardActionTextStartY);
            mActionTextLayout.draw(canvas);
            canvas.restore();
        }

        String adjustedPostText = mPostText;

        if (adjustedPostText != null) {
            if (mTextLayout == null) {
                // Built only once. Layout uses the height left after the action lines, and the
                // text is drawn from cardTextTop.
                mTextLayout = new StaticLayout(adjustedPostText, mTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);

                // Shorten the text to fit within the allotted space.
                while (mTextLayout.getHeight() >= mTextRect.height()) {
                    // Each pass cuts at the last space and appends "...". Example: "see you soon"
                    // becomes "see you...", then "see...", and the loop stops once the text fits
                    // or no space is left, even if it is still too tall.
                    int lastSpace = adjustedPostText.lastIndexOf(" ");
                    if (lastSpace >= 0) {
                        adjustedPostText = adjustedPostText.substring(0, lastSpace) + "...";
                    } else {
                        break;
                    }
                    mTextLayout = new StaticLayout(adjustedPostText, mTextPaint, mTextRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
                }
            }

            canvas.save();
            canvas.translate(cardTextLeft, cardTextTop);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Offsets are left untouched, so a card that is sliding out keeps its dragged position while
     * the animation runs.
     */
    private void clearTouch() {
        mIsTouchingCard = false;
        mDownX = 0;
        mDownY = 0;
    }

    private void initCommon(Context context) {
        mAppContext = context.getApplicationContext();

        WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);

        mDisplayMetrics = new DisplayMetrics();
        Display d = wm.getDefaultDisplay();
        d.getMetrics(mDisplayMetrics);

        // Adjust variables depending on screen width
        mRightTopPadding = 80;
        mPadding = 15;
        mSwipeOffset = 75;
        String imageName = "postcard-small.png";
        int mainTextSize = 25;
        int actionTextSize = 40;
        int subActionTextSize = 16;


        // Width buckets are checked largest first: at least 1280, 960 or 640 pixels, otherwise the
        // small defaults above. Example: a 1080px-wide display falls in the 960 bucket, giving
        // padding 40, a swipe threshold of 200 and postcard-large.png. The 1280 branch keeps the
        // default action size of 40.
        if (mDisplayMetrics.widthPixels >= 1280) {
            mRightTopPadding = 286;
            mPadding = 52;
            mSwipeOffset = 260;
            imageName = "postcard-xlarge.png";
            mainTextSize = 42;
            subActionTextSize = 36;
        } else if (mDisplayMetrics.widthPixels >= 960) {
            mRightTopPadding = 220;
            mPadding = 40;
            mSwipeOffset = 200;
            imageName = "postcard-large.png";
            mainTextSize = 32;
            actionTextSize = 30;
            subActionTextSize = 26;
        } else if (mDisplayMetrics.widthPixels >= 640) {
            mRightTopPadding = 110;
            actionTextSize = 20;
            mPadding = 20;
            mSwipeOffset = 100;
            imageName = "postcard-medium.png";
            mainTextSize = 22;
            subActionTextSize = 16;
        } else {
            mainTextSize = 15;
            actionTextSize = 14;
            subActionTextSize = 13;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            // The decoded size becomes the card size in onDraw; on IOException only an error is
            // logged and mPostcardImage stays null.
            mPostcardImage = BitmapFactory.decodeStream(mAppContext.getResources().getAssets().open("images/" + imageName), null, options);
        } catch (IOException e) {
            Log.e(TAG, "Error opening image: " + e.getMessage());
        }

        // Setup the paint
        mHandwritingType = Typeface.createFromAsset(mAppContext.getAssets(), "fonts/handwriting.ttf");
        mTextPaint = new TextPaint();
        mTextPaint.setTypeface(mHandwritingType);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(mainTextSize);
        mTextPaint.setAntiAlias(true);

        mActionTextPaint = new TextPaint();
        mActionTextPaint.setTypeface(mHandwritingType);
        mActionTextPaint.setColor(Color.BLUE);
        mActionTextPaint.setTextSize(actionTextSize);
        mActionTextPaint.setAntiAlias(true);

        mSubActionTextPaint = new TextPaint();
        mSubActionTextPaint.setTypeface(mHandwritingType);
        mSubActionTextPaint.setColor(Color.BLUE);
        mSubActionTextPaint.setTextSize(subActionTextSize);
        mSubActionTextPaint.setAntiAlias(true);

        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.RED);

        // Precreate our classes
        mTextRect = new Rect();
        mActionTextRect = new Rect();
        mSubActionTextRect = new Rect();
        mDstImageRect = new Rect();
        mCardRect = new Rect();

        // A single tap inside the last drawn card scales the card out and reports a tap; a tap
        // anywhere else slides it out horizontally and reports a dismissal.
        mDetector = new GestureDetector(mAppContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                int tapx = (int) e.getX();
                int tapy = (int) e.getY();

                if (mCardRect.contains(tapx, tapy)) {
                    Log.d(TAG, "Tapped card, performing action.");
                    animateOutScale(true);
                } else {
                    Log.d(TAG, "Dismissing from tap outside of card.");
                    animateOutSlide(true, false);
                }

                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A tap the detector recognises ends handling here, so it never also runs the drag-release
        // logic below.
        if (mDetector.onTouchEvent(event)) {
            return true;
        }

        // Swallows every other touch while an exit animation is running.
        if (mIsAnimating) {
            return true;
        }

        final int action = event.getAction();
        final float newx = event.getX();
        final float newy = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {

            // Drags can only start on the card; a down outside it is left to the detector's tap
            // handling.
            if (mCardRect.contains((int) newx, (int) newy)) {
                mIsTouchingCard = true;
                mDownX = newx;
                mDownY = newy;
            }

        } else if (action == MotionEvent.ACTION_MOVE) {

            if (mIsTouchingCard) {
                mOffsetX = (int) (mDownX - newx);
                mOffsetY = (int) (mDownY - newy);
                postInvalidate();
            }

        } else if (action == MotionEvent.ACTION_UP) {

            if (mIsTouchingCard) {

                // Either axis past the threshold, in either direction, dismisses. Example: with
                // mSwipeOffset 100, offsets (-120, 30) slide the card out to the right only, while
                // (50, 40) snap it back.
                boolean doOffsetX = mOffsetX >= mSwipeOffset || mOffsetX <= -mSwipeOffset;
                boolean doOffsetY = mOffsetY >= mSwipeOffset || mOffsetY <= -mSwipeOffset;

                if (doOffsetX || doOffsetY) {
                    animateOutSlide(doOffsetX, doOffsetY);
                } else {
                    animateSnapBack();
                }

                clearTouch();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {

            // A cancelled gesture always snaps back and never dismisses.
            if (mIsTouchingCard) {
                animateSnapBack();
                clearTouch();
            }

        }

        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Read lazily in onDraw, so it only takes effect if set before the action layout is first
     * built; the same holds for the sub-action and post text.
     */
    public void setActionText(String actionText) {
        this.mActionText = actionText;
    }

    public void setContentTag(String contentTag) {
        this.mContentTag = contentTag;
    }

    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    public void setPostImageBitmap(Bitmap postImageBitmap) {
        mPostImage = postImageBitmap;
    }

    public void setPostText(String text) {
        mPostText = text;
    }

    public void setPostURL(String url) {
        mPostUrl = url;
    }

    public void setSubActionText(String subActionText) {
        this.mSubActionText = subActionText;
    }
}
