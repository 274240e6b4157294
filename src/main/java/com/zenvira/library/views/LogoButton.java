/*
 * Clickable button built from an inflated layout holding a logo image and a text label, configured
 * from XML attributes or setters. Alignment is tracked in two fields. setLogoAlign positions the
 * logo, and setTextAlign sets the text gravity. When logo and text share a side, setTextAlign also
 * places the text beside the logo with a small margin. Because setTextAlign reads the stored logo
 * alignment, the logo must be aligned first for the text layout to match.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class LogoButton extends RelativeLayout
{
    public static final String TAG = "LogoButton";
    // Integer codes read from the logoAlign and textAlign attributes and passed to the alignment
    // setters. Any other value leaves gravity and position rules unset.
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    private Context mContext;
    private ImageView mLogoImageView;
    private TextView mButtonTextView;
    private int mLogoAlign = ALIGN_LEFT;
    private int mTextAlign = ALIGN_CENTER;

    public LogoButton(Context context)
    {
        super(context);
        initLogoButton(context, null);
    }

    public LogoButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLogoButton(context, attrs);
    }

    public LogoButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initLogoButton(context, attrs);
    }

    @TargetApi(21)
    public LogoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLogoButton(context, attrs);
    }

    private void initLogoButton(Context context, AttributeSet attrs)
    {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.logo_button, this);

        mLogoImageView = (ImageView) findViewById(R.id.logoImage);
        mButtonTextView = (TextView) findViewById(R.id.buttonText);

        // Without XML attributes nothing below runs, so a button built in code keeps the layout's
        // defaults and is not made clickable here.
        if (attrs != null)
        {
            TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.LogoButton, 0, 0);
            try
            {
                setClickable(true);

                // Unset attributes fall back to a shown logo aligned left, centered text, opaque
                // white text color and the layout's own text size.
                boolean showLogo = a.getBoolean(R.styleable.LogoButton_showLogo, true);
                int visibility = showLogo ? VISIBLE : GONE;
                mLogoImageView.setVisibility(visibility);
                int logoAlign = a.getInteger(R.styleable.LogoButton_logoAlign, ALIGN_LEFT);
                mLogoAlign = logoAlign;
                // Logo alignment is applied before text alignment because setTextAlign compares
                // against mLogoAlign.
                setLogoAlign(logoAlign);
                Drawable logoSrc = a.getDrawable(R.styleable.LogoButton_logoSrc);
                mLogoImageView.setImageDrawable(logoSrc);

                String text = a.getString(R.styleable.LogoButton_text);
                mButtonTextView.setText(text);
                int textAlign = a.getInteger(R.styleable.LogoButton_textAlign, ALIGN_CENTER);
                mTextAlign = textAlign;
                setTextAlign(textAlign);
                int textColor = a.getColor(R.styleable.LogoButton_textColor, 0xFFFFFFFF);
                mButtonTextView.setTextColor(textColor);
                // Zero, the default, keeps the layout's size. A positive value such as 16 goes to
                // setTextSize, which treats it as scaled pixels.
                int textSize = a.getInteger(R.styleable.LogoButton_textSize, 0);
                if (textSize > 0)
                {
                    mButtonTextView.setTextSize(textSize);
                }
            }
            finally
            {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }
    }

    private RelativeLayout.LayoutParams newLayoutParams(int width, int height)
    {
        return new RelativeLayout.LayoutParams(width, height);
    }

    // Stores mLogoAlign and updates layout params so a later setTextAlign uses the current
    // logo alignment. ALIGN_CENTER adds no rule, leaving the logo at the parent's start.
    public void setLogoAlign(int value)
    {
        mLogoAlign = value;
        if (mLogoImageView != null)
        {
            // Fresh params on each call, so rules from an earlier alignment do not carry over; the
            // height matches the button.
            RelativeLayout.LayoutParams vl = newLayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            if (value == ALIGN_LEFT)
            {
                vl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            else if (value == ALIGN_RIGHT)
            {
                vl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            mLogoImageView.setLayoutParams(vl);
        }
    }

    public void setLogoResourceId(int resID)
    {
        if (mLogoImageView != null)
        {
            mLogoImageView.setImageResource(resID);
        }
    }

    public void setText(String text)
    {
        if (mButtonTextView != null)
        {
            mButtonTextView.setText(text);
        }
    }

    // Stores mTextAlign; the overlap check below uses the stored fields, which include the value
    // passed.
    public void setTextAlign(int value)
    {
        mTextAlign = value;
        if (mButtonTextView != null && mLogoImageView != null)
        {
            if (value == ALIGN_LEFT)
            {
                mButtonTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            else if (value == ALIGN_RIGHT)
            {
                mButtonTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            else if (value == ALIGN_CENTER)
            {
                mButtonTextView.setGravity(Gravity.CENTER);
            }
            // Fresh full-size params drop any LEFT_OF or RIGHT_OF rule left by an earlier call.
            RelativeLayout.LayoutParams vl = newLayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            // The text is moved beside the logo only when both share a side. With both ALIGN_LEFT,
            // the text goes right of the logo with a left margin of
            // Utils.getPixelsForDensity(5.0f) pixels. With the logo left and the text centered, no
            // rule is added and the text spans the full button.
            if (mLogoAlign == mTextAlign)
            {
                if (mTextAlign == ALIGN_RIGHT)
                {
                    vl.addRule(RelativeLayout.LEFT_OF, mLogoImageView.getId());
                    vl.rightMargin = (int) Utils.getPixelsForDensity(mContext, 5.0f);
                }
                else if (mTextAlign == ALIGN_LEFT)
                {
                    vl.addRule(RelativeLayout.RIGHT_OF, mLogoImageView.getId());
                    vl.leftMargin = (int) Utils.getPixelsForDensity(mContext, 5.0f);
                }
            }
            mButtonTextView.setLayoutParams(vl);
        }
    }
}
