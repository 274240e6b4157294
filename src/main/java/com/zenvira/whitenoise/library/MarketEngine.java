/*
 * Fetches one promotional "postcard" from a JSON endpoint, caches its image as a PNG in the app
 * cache directory, and tracks whether the user has seen it. requestUpdate checks the 18-hour
 * throttle and the INTERNET permission, then starts a thread that runs executeHttpRequest and
 * parseInputStream; parsing also downloads the image on that same thread. When the thread finishes
 * with a post that hasNewPost accepts, the app is sent ACTION_NEW_POST. recordPostViewed stores
 * the post title in SharedPreferences, and hasNewPost compares against that title. The background
 * thread writes mLatestPost and mBusy, and callers on other threads read them.
 */
package com.zenvira.whitenoise.library;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarketEngine {

    public static final String TAG = "MarketEngine";
    /**
     * 3,600,000 ms; shouldRequestUpdate multiplies it by 18 to get a 64,800,000 ms minimum gap
     * between requests.
     */
    public static final long HOUR_MILLIS = 1000 * 60 * 60;

    public static final String ACTION_NEW_POST = "com.zenvira.whitenoise.app.ACTION_NEW_POST";
    public static final String ACTION_READ_POST = "com.zenvira.whitenoise.app.ACTION_READ_POST";

    /**
     * When true, the throttle is bypassed, any loaded post counts as new, and neither the request
     * time nor the viewed title is written to preferences.
     */
    public static boolean DEBUG = false;

    /**
     * localImagePath is null when the image download or save fails, because it takes the return
     * value of fetchPhotoIfNeededBackground.
     */
    public static class MarketPost {
        public String uid;
        public String title = "";
        public String description = "";
        public String link = "";
        public String imageLink = "";
        public String localImagePath = "";
        public boolean isNews = false;
    }

    /**
     * Replaced by each successful parse and set to null by any failed one, so a bad response
     * discards the previous post.
     */
    private MarketPost mLatestPost;
    private static MarketEngine _self;
    /**
     * True while the background request runs; hasNewPost and shouldRequestUpdate both return false
     * while it is set.
     */
    private boolean mBusy;
    private Context mAppContext;

    private MarketEngine(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Only the application context is kept, so the process-wide singleton does not hold on to
        // an Activity.
        mAppContext = context.getApplicationContext();
    }

    /**
     * Deletes cache files whose text from the last dot onward contains jpg, png, JPG or PNG. Files
     * with no dot are kept, and mixed case such as "a.Png" is kept because it contains none of the
     * four strings.
     */
    private void deleteCachedPhotos() {
        File[] fileList = mAppContext.getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                String ext = "";
                int i = filename.lastIndexOf(".");
                if (i >= 0) {
                    ext = filename.substring(i);
                } else {
                    return false;
                }

                return (ext != null && ext.length() > 0 && (ext.contains("jpg") ||
                        ext.contains("png") ||
                        ext.contains("JPG") ||
                        ext.contains("PNG")));
            }
        });

        // listFiles returns null when the cache directory cannot be listed, so there is nothing to
        // delete.
        if (fileList == null) {
            return;
        }

        for (File f : fileList) {
            Log.d(TAG, "Removing cached photo " + f.getName());
            f.delete();
        }

    }

    /**
     * Returns the response entity, or null when the permission is missing or any exception is
     * thrown, so callers must treat null as failure.
     */
    private HttpEntity executeHttpRequest(String url) {

        if (!PermissionUtils.hasPermission(mAppContext, Manifest.permission.INTERNET)) {
            Log.e(TAG, "Unable to execute http request: missing android.permission.INTERNET");
            return null;
        }

        try {
            Log.d(TAG, "Executing http request for: " + url);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            Log.d(TAG, "Received response for request with content length: " + entity.getContentLength());
            return entity;
        } catch (Exception e) {
            Log.e(TAG, "Error executing request: " + e.getMessage());
        }

        return null;
    }

    /**
     * Runs on the calling thread and blocks on the network. The cache name is the last URL segment
     * with its extension replaced by .png, so ".../img/sunset.jpg" becomes "sunset.png". A file
     * that already exists is returned without a request. getLocalPhotoPath and havePhoto derive
     * the same name and must stay in step with this method.
     */
    private String fetchPhotoIfNeededBackground(String url) {

        if (url == null || url.length() <= 0) {
            return null;
        }

        // With no "/", lastIndexOf gives -1, so the substring starts at 0 and keeps the whole
        // string.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        int i = filename.lastIndexOf(".");
        if (i >= 0) {
            filename = filename.substring(0, i);
        }

        filename = filename + ".png";

        String path = getPhotoPath(filename);

        File file = new File(path);

        if (file.exists()) {
            return file.getAbsolutePath();
        }

        HttpEntity entity = executeHttpRequest(url);

        if (entity == null) {
            return null;
        }

        try {

            // Buffering reads the whole body into memory, so the content length is known and an
            // empty body returns null before decoding.
            BufferedHttpEntity buff = new BufferedHttpEntity(entity);

            if (buff.getContentLength() <= 0) {
                return null;
            }

            InputStream instream = buff.getContent();
            Bitmap bitmap = BitmapFactory.decodeStream(instream);
            instream.close();

            if (bitmap == null) {
                Log.d(TAG, "Failed to retrieve photo.");
                return null;
            }

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 60.
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 60, out);

            out.close();

            if (!success) {
                Log.d(TAG, "Failed to save photo.");
                return null;
            }

            Log.d(TAG, "Saved photo to: " + file.getAbsolutePath());

            return file.getAbsolutePath();

        } catch (IOException e) {
            Log.e(TAG, "Failed to save photo: " + e.getMessage());
            return null;
        }
    }

    private String getPhotoPath(String filename) {

        StringBuilder builder = new StringBuilder();
        builder.append(mAppContext.getCacheDir().getAbsolutePath());
        builder.append(File.separator);
        builder.append(filename);
        return builder.toString();
    }

    /**
     * Example: in <a href="x.wna">, "<a" is at 0 and "href=" at 3, so dCount is 9 (past the
     * opening quote), eCount is 14, and the value is "x.wna".
     */
    private boolean hasArchiveFile(String content) {

        if (content == null) {
            return false;
        }

        // Looks for an <a> tag whose href points to a .wna archive.

        int aCount = 0;
        while (true) {

            aCount = content.indexOf("<a", aCount);

            if (aCount < 0) {
                break;
            }

            int dCount = content.indexOf("href=", aCount) + 6;
            int eCount = content.indexOf("\"", dCount);
            String value = content.substring(dCount, eCount);

            if (value != null && value.contains(".wna")) {
                return true;
            }

            // Steps past the current "<a" so the next indexOf finds a later tag instead of the
            // same one.
            aCount += 2;

        }

        return false;
    }

    /**
     * Checks the permission with checkCallingOrSelfPermission; any exception is logged and treated
     * as not granted.
     */
    private boolean haveInternetPermission() {

        try {
            return (mAppContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) ==
                    PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            Log.e(TAG, "Failed to check for INTERNET permission: " + e.getMessage());
        }

        return false;
    }

    /**
     * Reads the whole body as text and parses it as a JSON object. Only the first element of
     * "Results" is used. Uid, Label, Description, ImageUrl and Slug are required, because
     * getString throws when a key is missing. Any failure, including an empty body or an empty
     * array, is logged and clears mLatestPost.
     */
    private void parseInputStream(InputStream responseStream) {

        try {

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so one newline is added back after each line.
                builder.append(line + "\n");
            }

            String results = builder.toString();

            if (results.length() == 0) {
                throw new Exception("Failed to receive data from server");
            }

            JSONObject responseObject = new JSONObject(results);

            JSONArray array = responseObject.getJSONArray("Results");

            if (array.length() == 0) {
                throw new Exception("Failed to get Results from server");
            }

            JSONObject object = array.getJSONObject(0);
            String uid = object.getString("Uid");
            String title = object.getString("Label");
            String content = object.getString("Description");
            String imageLink = object.getString("ImageUrl");
            String link = object.getString("Slug");

            mLatestPost = new MarketPost();
            mLatestPost.uid = uid;
            mLatestPost.title = title;
            mLatestPost.description = content;
            // Appends Slug, then "?id=" and Uid to a fixed prefix, so Slug "rain" and Uid "42" end
            // in "sound/rain?id=42".
            mLatestPost.link = "http://market.example/sound/" + link + "?id=" + uid;
            mLatestPost.imageLink = imageLink;
            mLatestPost.localImagePath = fetchPhotoIfNeededBackground(imageLink);


            Log.d(TAG, "Title: " + mLatestPost.title +
                    "\nDescription: " + mLatestPost.description +
                    "\nLink: " + mLatestPost.link +
                    "\nImage Link: " + mLatestPost.imageLink +
                    "\nLocal Image Path: " + mLatestPost.localImagePath);

        } catch (Exception e) {
            Log.e(TAG, "Failed to read market postcard: " + e.getMessage());
            mLatestPost = null;
        }
    }

    /**
     * Waits at most 100 ms for the thread. If the request takes longer, the caller continues and
     * the thread finishes on its own. The null-response, success and IOException paths each clear
     * mBusy.
     */
    private void requestUpdateBackground(final String url) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                mBusy = true;

                HttpEntity response = executeHttpRequest(url);

                if (response == null) {
                    mBusy = false;
                    return;
                }

                try {
                    InputStream instream = response.getContent();
                    parseInputStream(instream);
                    instream.close();

                    // Must be cleared before hasNewPost runs, because hasNewPost returns false
                    // while busy and ACTION_NEW_POST would never be sent.
                    mBusy = false;

                    if (hasNewPost()) {
                        Utils.notifyApp(mAppContext, ACTION_NEW_POST, null);
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Error fetching market feed: " + e.getMessage());
                    mBusy = false;
                }
            }
        };

        try {

            Thread thread = new Thread(runnable);
            thread.start();
            thread.join(100);

        } catch (InterruptedException e) {
            Log.e(TAG, "Error joining market request thread: " + e.getMessage());
        }
    }

    /**
     * Lazy, synchronized singleton; the context is used only on the first call, and later contexts
     * are ignored.
     */
    public synchronized static MarketEngine sharedInstance(Context context) {

        if (_self == null) {
            _self = new MarketEngine(context);
        }

        return _self;
    }

    /**
     * Downloads on a new thread unless the file is already cached. No result is reported, so
     * callers check havePhoto or getLocalPhotoPath later.
     */
    public void fetchPhotoIfNeeded(final String url) {

        if (havePhoto(url)) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchPhotoIfNeededBackground(url);
            }
        });

        thread.start();

    }

    public MarketPost getLatestPost() { return mLatestPost; }

    /**
     * Returns the cached file's absolute path, or null for an empty URL or a file not yet
     * downloaded.
     */
    public String getLocalPhotoPath(String url) {

        if (url == null || url.length() == 0) {
            return null;
        }

        String filename = url.substring(url.lastIndexOf("/") + 1);
        int i = filename.lastIndexOf(".");
        if (i >= 0) {
            filename = filename.substring(0, i);
        }

        filename = filename + ".png";

        String path = getPhotoPath(filename);

        File file = new File(path);

        if (!file.exists()) {
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * A post is new when its title differs, ignoring case, from the last viewed title. A stored
     * "Rain" and a post titled "rain" count as seen. The empty default makes any post with a
     * non-empty title new on first run.
     */
    public boolean hasNewPost() {

        if (mBusy) {
            return false;
        }

        if (mLatestPost == null) {
            return false;
        }

        if (DEBUG) {
            return true;
        }

        SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
        String storedPost = prefs.getString("latest_post", "");
        return !storedPost.equalsIgnoreCase(mLatestPost.title);
    }

    public boolean havePhoto(String url) {

        if (url == null || url.length() == 0) {
            return false;
        }

        String filename = url.substring(url.lastIndexOf("/") + 1);
        int i = filename.lastIndexOf(".");
        if (i >= 0) {
            filename = filename.substring(0, i);
        }

        filename = filename + ".png";

        String path = getPhotoPath(filename);

        return new File(path).exists();

    }

    /**
     * True only when a post is loaded and WhiteNoiseEngine.findSoundSceneWithId finds a scene for
     * its uid.
     */
    public boolean havePostSound() {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mAppContext);

        return (mLatestPost != null && engine.findSoundSceneWithId(mLatestPost.uid) != null);
    }

    /**
     * Stores the title that hasNewPost compares against, so the same post stops counting as new,
     * and then sends ACTION_READ_POST.
     */
    public void recordPostViewed() {

        if (mLatestPost == null) {
            return;
        }

        if (!DEBUG) {
            SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
            prefs.edit().putString("latest_post", mLatestPost.title).apply();

            Utils.notifyApp(mAppContext, ACTION_READ_POST, null);
        }
    }

    /**
     * The feed URL comes from the "market_url" preference, with a built-in default. The request
     * time is saved right after the thread starts, not when it finishes, so a failed fetch still
     * starts the 18-hour wait once a post has been loaded.
     */
    public void requestUpdate() {

        if (!shouldRequestUpdate()) {

            Log.d(TAG, "Skipping update request, not enough time has passed.");
            return;
        }

        if (!haveInternetPermission()) {
            Log.e(TAG, "Unable to request update: missing INTERNET permission.");
            return;
        }

        requestUpdateBackground(mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE)
                .getString("market_url", "https://market.example/api/postcard"));

        if (!DEBUG) {
            Calendar now = Calendar.getInstance();
            SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
            prefs.edit().putLong("last_market_request", now.getTimeInMillis()).apply();
        }
    }

    /**
     * Returns false while busy. It returns true under DEBUG or when no post is loaded, so failed
     * fetches retry on the next call. Otherwise it needs 18 hours since the last request. With a
     * request at 08:00, 01:00 the next day is 17 hours and gives false, and 02:00 gives true.
     */
    public boolean shouldRequestUpdate() {

        Log.d(TAG, "shouldRequestUpdate busy: " + mBusy);

        if (mBusy) {
            return false;
        }

        if (DEBUG) {
            return true;
        }

        if (mLatestPost == null) {
            return true;
        }

        SharedPreferences prefs = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        long lastTime = prefs.getLong("last_market_request", 0);

        return (now.getTimeInMillis() - lastTime >= (HOUR_MILLIS * 18));
    }
}
