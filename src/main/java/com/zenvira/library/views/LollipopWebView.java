/*
 * WebView subclass whose every constructor passes the given context through getFixedContext before
 * reaching the WebView superclass. On API 21 and 22 the view is built on a derived configuration
 * context, and a warning is logged each time. On other versions the caller's context is used
 * unchanged.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.zenvira.library.Log;

public class LollipopWebView extends WebView
{
    public static final String TAG = "LollipopWebView";

    public LollipopWebView(Context context)
    {
        // getFixedContext is static so it can run inside the super(...) argument, the only place
        // code may run before the superclass constructor.
        super(getFixedContext(context));
    }

    public LollipopWebView(Context context, AttributeSet attrs)
    {
        super(getFixedContext(context), attrs);
    }

    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    @TargetApi(21)
    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public LollipopWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing)
    {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    // workaround for WebView on api 21/22: use a context with a fresh configuration
    private static Context getFixedContext(Context context)
    {
        // Both checks are exact matches, so API 20 and API 23 and later take the plain path.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1))
        {
            Log.w(TAG, "Apply context workaround for WebView on api: " + Build.VERSION.SDK_INT);
            return context
                    .createConfigurationContext(new Configuration());
        }
        return context;
    }
}
