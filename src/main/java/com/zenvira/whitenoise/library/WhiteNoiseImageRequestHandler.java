/*
 * Serves scene pictures and thumbnails to Picasso for URIs with the whitenoise scheme.
 * canHandleRequest accepts the image and thumb authorities. load takes the first path segment as a
 * scene id, looks it up in WhiteNoiseEngine, reads size options from the query and asks
 * SoundInfoUtils for the bitmap. A missing scene, an unknown authority or a null bitmap becomes an
 * IOException.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.whitenoise.common.SoundScene;

import java.io.IOException;
import java.util.List;

public class WhiteNoiseImageRequestHandler extends RequestHandler {
    public static final String TAG = "WhiteNoiseImageRequestHandler";

    public static final String TAG_IMAGE = "image";
    public static final String TAG_THUMB = "thumb";

    public static final String PARAM_WIDTH = "w";
    public static final String PARAM_HEIGHT = "h";

    public static final String PARAM_VIEW_WIDTH = "vw";
    public static final String PARAM_VIEW_HEIGHT = "vh";

    public static final String PARAM_SIZE = "s";
    public static final String PARAM_ROUNDED = "rounded";

    private Context _context;

    public WhiteNoiseImageRequestHandler(Context context) {
        // Keeps the application context, so the handler does not hold on to a caller's Activity.
        _context = context.getApplicationContext();
    }

    /**
     * Missing, empty or non-numeric values all give 0, and callers treat 0 or below as not given;
     * rounded=true, for example, parses to 0.
     */
    private int getIntFromParam(String param) {
        int result = 0;
        try {
            if (param != null && param.length() != 0) {
                result = Integer.parseInt(param);
            }
        } catch (Exception ignored) {}
        return result;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        boolean result = false;
        // A missing scheme or authority becomes empty and so never matches.
        if (data.uri == null) {
            return result;
        }
        String schemeName = data.uri.getScheme();
        if (schemeName == null) {
            schemeName = "";
        }
        String tag = data.uri.getAuthority();
        if (tag == null) {
            tag = "";
        }
        result = schemeName.equalsIgnoreCase("whitenoise")
                && (tag.equalsIgnoreCase(TAG_IMAGE) || tag.equalsIgnoreCase(TAG_THUMB));
        return result;
    }

    @Override
    public Result load(Request data, int flag) throws IOException {
        // Parse data from the URI
        List<String> segments = data.uri.getPathSegments();
        // A URI with no path segments yields an empty id, which still goes to the lookup.
        String sceneUUID = segments.size() > 0 ? segments.get(0) : "";
        // The scene is resolved before the authority is checked, so an unknown scene fails first.
        SoundScene scene = WhiteNoiseEngine.sharedInstance(_context).findSoundSceneWithId(sceneUUID);
        if (scene == null) {
            throw new IOException("Failed to resolve URI: Invalid scene id.");
        }
        Bitmap result = null;

        String tag = data.uri.getAuthority();
        if (tag == null) {
            tag = "";
        }

        if (tag.equalsIgnoreCase(TAG_IMAGE)) {
            String szW = data.uri.getQueryParameter(PARAM_WIDTH);
            String szH = data.uri.getQueryParameter(PARAM_HEIGHT);
            String szViewW = data.uri.getQueryParameter(PARAM_VIEW_WIDTH);
            String szViewH = data.uri.getQueryParameter(PARAM_VIEW_HEIGHT);

            int width = getIntFromParam(szW);
            int height = getIntFromParam(szH);
            int viewWidth = getIntFromParam(szViewW);
            int viewHeight = getIntFromParam(szViewH);
            // Having both sizes takes precedence. With w=400 and h=300 but no vw, the second
            // branch passes 400 and 300; with no sizes, the default picture call is used.
            if (width > 0 && height > 0 && viewWidth > 0 && viewHeight > 0) {
                ImageUtils.Size imgSize = new ImageUtils.Size(width, height);
                ImageUtils.Size viewSize = new ImageUtils.Size(viewWidth, viewHeight);
                result = SoundInfoUtils.getPictureForScene(_context, scene, imgSize, viewSize);
            } else if (width > 0 && height > 0) {
                result = SoundInfoUtils.getPictureForSceneWithSize(_context, scene, width, height);
            } else if (viewWidth > 0 && viewHeight > 0) {
                result = SoundInfoUtils.getPictureForSceneForViewSize(_context, scene, viewWidth, viewHeight);
            } else {
                result = SoundInfoUtils.getPictureForScene(_context, scene);
            }
            if (result == null) {
                throw new IOException("Failed to get image for URI: " + data.uri);
            }
        } else if (tag.equalsIgnoreCase(TAG_THUMB)) {
            String szSize = data.uri.getQueryParameter(PARAM_SIZE);
            String szRounded = data.uri.getQueryParameter(PARAM_ROUNDED);
            int targetSize = getIntFromParam(szSize);
            int rounded = getIntFromParam(szRounded);

            if (targetSize > 0) {
                // rounded=1 or any positive number asks for a rounded thumbnail; 0, a negative
                // number or non-numeric text does not.
                boolean bRounded = rounded > 0;
                result = SoundInfoUtils.getThumbnailForScene(_context, scene, targetSize, bRounded);
            } else {
                result = SoundInfoUtils.getThumbnailForScene(_context, scene);
            }

            if (result == null) {
                throw new IOException("Failed to get thumbnail for URI: " + data.uri);
            }
        } else {
            throw new IOException("Failed to resolve URI: Unknown authority. Expected "+TAG_IMAGE+" or "+TAG_THUMB);
        }
        // Every bitmap is reported to Picasso as loaded from disk.
        return new Result(result, Picasso.LoadedFrom.DISK);
    }
}
