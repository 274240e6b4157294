/*
 * Compound loading indicator in which each constructor inflates a layout with a label and a
 * progress bar into this RelativeLayout and keeps references to both. show and hide change the
 * visibility of the whole view. startAnimating and stopAnimating toggle only the progress bar, so
 * the label can stay on screen while the spinner is hidden.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.R;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class LoadingView extends RelativeLayout
{
    public static final String TAG = "LoadingView";

    private Context mContext;
    private TextView mLoadingTextView;
    private ProgressBar mLoadingIndicator;

    public LoadingView(Context context)
    {
        super(context);
        initLoadingView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLoadingView(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initLoadingView(context, attrs);
    }

    @TargetApi(21)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLoadingView(context, attrs);
    }

    private void initLoadingView(Context context, AttributeSet attrs)
    {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated views directly as children of this
        // layout.
        inflater.inflate(R.layout.loading_view, this);

        // Either reference is null if the layout lacks that id, and the setters below then do
        // nothing.
        mLoadingTextView = (TextView) findViewById(R.id.loadingLabel);
        mLoadingIndicator = (ProgressBar) findViewById(R.id.loadingProgress);
    }

    public void hide()
    {
        // GONE removes the view from layout, so it takes no space until show() is called.
        setVisibility(GONE);
    }

    public void setText(String text)
    {
        if (mLoadingTextView != null)
        {
            mLoadingTextView.setText(text);
        }
    }

    public void show()
    {
        setVisibility(VISIBLE);
    }

    public void startAnimating()
    {
        if (mLoadingIndicator != null)
        {
            mLoadingIndicator.setVisibility(VISIBLE);
        }
    }

    public void stopAnimating()
    {
        if (mLoadingIndicator != null)
        {
            // INVISIBLE rather than GONE keeps the bar's space, so the label does not shift when
            // animation stops.
            mLoadingIndicator.setVisibility(INVISIBLE);
        }
    }


}
