/*
 * EditText that reports when the Back key is released while it sees key events before the input
 * method, passing its current text to a listener so the caller can react to the keyboard being
 * dismissed.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TMEditText extends EditText {

    public static final String TAG = "TMEditText";

    public interface OnEditTextImeBackListener {
        void onImeBack(TMEditText editText, String text);
    }

    /**
     * Listener held by this TMEditText only; setting it on one instance does not affect others.
     */
    private OnEditTextImeBackListener mBackListener;

    public TMEditText(Context context) {
        super(context);
    }

    public TMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TMEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the UP action triggers the callback, so one Back press notifies once rather than on
        // both down and up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mBackListener != null) {
                mBackListener.onImeBack(this, this.getText().toString());
            }
        }
        // The event still goes on to normal key dispatch after the listener has run.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passing null stops the callbacks.
     */
    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
        mBackListener = listener;
    }

}
