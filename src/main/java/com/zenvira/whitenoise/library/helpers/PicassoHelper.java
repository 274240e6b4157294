/*
 * Builds one customized Picasso singleton with an extra request handler and a memory cache kept
 * here, which clearMemoryCache can later empty.
 */
package com.zenvira.whitenoise.library.helpers;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.zenvira.whitenoise.library.WhiteNoiseImageRequestHandler;

/**
 * Handles app setup with Picasso.
 */

public class PicassoHelper
{
    /**
     * Kept so the cache can be cleared later; null until setupPicasso runs.
     */
    private static LruCache _picassoCache;
    private static boolean _isSetup;

    /** Clears picasso's memory cache. */
    public static synchronized void clearMemoryCache()
    {
        if (_picassoCache != null)
            _picassoCache.clear();
    }

    /** Sets up Picasso with our customizations to it, once. */
    public static synchronized void setupPicasso(Context context)
    {
        // The flag makes repeated calls no-ops, since Picasso accepts a singleton instance only
        // once.
        if (!_isSetup)
        {
            Picasso.Builder builder = new Picasso.Builder(context);
            WhiteNoiseImageRequestHandler handler = new WhiteNoiseImageRequestHandler(context);
            builder.addRequestHandler(handler);

            _picassoCache = new LruCache(context);
            builder.memoryCache(_picassoCache);

            Picasso picasso = builder.build();

            Picasso.setSingletonInstance(picasso);
            _isSetup = true;
        }
    }
}
