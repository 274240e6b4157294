/*
 * Static helpers that tie a white-noise sound library to its files. They find audio and image
 * files for SoundInfo and SoundScene objects, first among bundled assets under "sounds/" and
 * "alarms/", then in the data and files directories. They sniff audio format from the first four
 * bytes, giving 0 for CAF, 1 for WAV, 2 for WND and 3 for unknown, and wrap the stream into an
 * AudioThread for playback. They also build scene photos and thumbnails by cropping around a focus
 * point, composing collages for mixes and caching results under the "photos" and "thumbs" cache
 * directories. Predicates such as canDelete, canEdit and canPlay sit on top of these lookups, and
 * most of them reopen files or re-probe assets on each call rather than sharing state.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zenvira.library.Log;
import com.zenvira.library.RAFStream;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.common.WhiteNoiseData.WNDFileHeader;
import com.zenvira.whitenoise.common.WhiteNoiseData.WNDSoundHeader;

import com.dd.plist.NSDictionary;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundInfoUtils
{
    private static final String TAG = "SoundInfoUtils";
    
    /**
     * Fallback photo size, used by getDefaultPhotoSize and as the default destination size when
     * callers pass none; it equals the extra-high density size below.
     */
    public static final int PHOTO_DEFAULT_WIDTH = 576;
    public static final int PHOTO_DEFAULT_HEIGHT = 1024;

    /**
     * Low, medium, high and extra-high sizes are picked by getPreferredPhotoSize from the screen
     * dpi; the high tier is 640 wide, wider than the extra-high tier's 576.
     */
    public static final int PHOTO_LOW_WIDTH = 160;
    public static final int PHOTO_LOW_HEIGHT = 240;

    public static final int PHOTO_MED_WIDTH = 320;
    public static final int PHOTO_MED_HEIGHT = 480;

    public static final int PHOTO_HIGH_WIDTH = 640;
    public static final int PHOTO_HIGH_HEIGHT = 960;

    public static final int PHOTO_XHIGH_WIDTH = 576;
    public static final int PHOTO_XHIGH_HEIGHT = 1024;

    public static final int PHOTO_XXHIGH_WIDTH = 1152;
    public static final int PHOTO_XXHIGH_HEIGHT = 2048;
    
    /**
     * Thumbnail edge in density-independent units; createThumbImageFrom* converts it to pixels, so
     * at density 2.0 it becomes a 160 px square.
     */
    public static final int THUMBNAIL_SIZE = 80;
    
    /**
     * Search order matters: each audio lookup tries these extensions in turn and returns the first
     * hit, so a ".wnd" file wins over a ".caf" or ".wav" with the same base name.
     */
    private static final String SUPPORTED_SOUND_TYPES[] = { 
        ".wnd",
        ".caf",
        ".wav"
    };
    
    /**
     * Image extensions tried in this order by every image lookup; with both "x.jpg" and "x.png"
     * present, the ".jpg" is returned.
     */
    private static final String SUPPORTED_IMAGE_TYPES[] = {
        ".jpg",
        ".jpeg",
        ".png"
    };
    
    /**
     * When non-empty, isValidSound admits a sound only if this string contains its filename, or
     * the word "import" for an imported WND file; an empty value disables the check.
     */
    public static String SOUND_FILTER = "";
    
    /**
     * WAV files are played at this rate because createAudioThread skips their header without
     * reading the rate from it; CAF and WND streams supply their own rate.
     */
    public static int DEFAULT_SAMPLE_RATE = 22050;
    
    /**
     * Returns true if the specified SoundInfo object can be deleted.  Asset
     * sounds cannot be deleted; other sounds can be deleted only if their
     * audio file is an imported WND file.
     * @param context A required Android Context object
     * @param sound A required SoundInfo object
     * @return Returns true if the sound object can be deleted, false otherwise
     */
    public static boolean canDelete(Context context, SoundInfo sound)
    {
        // Asset sounds are rejected before any file lookup, even if a file with the same name also
        // exists on disk.
        if(isAsset(context, sound))
            return false;

        // The path is null when neither data directory holds the file; canDeleteAudio then returns
        // false.
        String path = findAudioFileWithName(context, sound.getFilename());
        return canDeleteAudio(context, path);
    }
    
    /**
     * Returns true if the audio file specified by the provided path is of type WND and has the imported flag set.
     * @param context A required Android Context reference.
     * @param path The absolute path to the sound file.
     * @return Returns true if the audio file specified can be deleted, false otherwise.
     */
    public static boolean canDeleteAudio(Context context, String path) {
        if(context == null || path == null || path.length() == 0)
            return false;

        boolean can_delete = false;

        // Only WND files (type 2) can qualify; CAF, WAV and unreadable files fall straight to
        // false. getAudioType consumes and closes its own stream, so a new one is opened below.
        if(getAudioType(path) == 2) {
            InputStream m_data = null;
            try {
                m_data = createFileStream(path);
                WhiteNoiseData wnd_data = new WhiteNoiseData(context, m_data);
                if(!wnd_data.isValid()) {
                    return false;
                }

                // The flags value must equal exactly 1; a header with any other value, including 1
                // combined with other bits, is not deletable.
                int m_flags = wnd_data.getFlags();

                if(m_flags == 1) {
                    can_delete = true;
                }
            } catch (Exception e) {
                Log.logException(TAG, "Error reading file", e);
            } finally {
                // Runs on every exit, including the early return for an invalid header, so the
                // file handle is released in all cases.
                Utils.tryCloseHandle(m_data);
            }
        }

        return can_delete;
    }

    /**
     * Returns true if the SoundScene specified can be deleted or shared, false otherwise
     * @param context The required android Context object
     * @param scene The required SoundScene object
     * @return Returns true if the SoundScene can be deleted or shared, false otherwise
     */
    public static boolean canDeleteOrShare(Context context, SoundScene scene) {
        if(scene == null)
            return false;

        // A single-sound scene defers to its sound; a single scene holding zero or several sounds
        // is not a mix, so it falls through to false.
        if(scene.getContentType() == SoundScene.TYPE_SINGLE && scene.getAllSounds().size() == 1) {
            return canDelete(context, scene.getAllSounds().get(0));
        }

        // Mixes are always deletable or shareable regardless of the sounds they reference.
        return scene.getContentType() == SoundScene.TYPE_MIX;
    }
    
    /**
     * Returns true if the sound scene and any associated SoundInfo object can be edited. 
     * 
     * @param context The required android Context object
     * @param scene The required SoundScene object
     * @return Returns true if the scene and any associated SoundInfo object can be edited, false otherwise
     */
    public static boolean canEdit(Context context, SoundScene scene) {
        if(scene == null)
            return false;

        // Mirrors canDeleteOrShare but counts sounds with getSoundCount; mixes are always editable
        // here.
        if(scene.getContentType() == SoundScene.TYPE_SINGLE && scene.getSoundCount() == 1) {
            return canEdit(context, scene.getSound(0));
        }

        return scene.getContentType() == SoundScene.TYPE_MIX;
    }

    /**
     * CAF and WAV files return true without further checks. A WND file must parse with a valid
     * header at version 2 or lower, and type 3 returns false; type 3 also covers a null path or a
     * file that cannot be opened.
     */
    public static boolean canPlay(Context context, String path) {
        int audioType = getAudioType(path);
        if(audioType == 2) {
            InputStream m_data = null;
            try {
                m_data = createFileStream(path);
                WhiteNoiseData wnd_data = new WhiteNoiseData(context, m_data);
                if(!wnd_data.isValid())
                    return false;

                int version = wnd_data.getVersion();
                // Rejects WND files newer than version 2, e.g. a version 3 header makes the sound
                // unplayable while versions 1 and 2 pass.
                if(2 < version)
                    return false;

            } catch (Exception e) {
                Log.logException(TAG, "Error reading file", e);
                return false;
            } finally {
                Utils.tryCloseHandle(m_data);
            }
        }
        else if(audioType == 3)
            return false;

        return true;
    }

    public static boolean canUploadScene(Context context, SoundScene scene) {
        // Uploading needs both arguments, a single sound or a mix, and neither a stock nor a
        // market scene. For mixes isStockSound is false, and isMarketSound reads the scene's own
        // dictionary.
        return context != null && scene != null && (scene.isMix() || scene.isSound()) && !isStockSound(context, scene) && !isMarketSound(scene);
    }
    
    /**
     * Close failures are logged and swallowed so callers can use this in cleanup paths without a
     * try block.
     */
    public static void closeAssetFd(AssetFileDescriptor fd) {
        if(fd != null) {
            try {
                fd.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to close asset file descriptor: " + e.getMessage());
            }
        }
    }

    /**
     * Builds an unstarted AudioThread whose input is a format-specific stream positioned at raw
     * sample data. Type 3 and unopenable streams throw, and the returned thread runs at maximum
     * priority with a buffered input four times its buffer size.
     */
    public static AudioThread createAudioThread(Context context, SoundInfo sound, int loops) throws Exception
    {
        InputStream data = null;
        // getAudioType opens and closes its own stream, so the stream opened next starts again at
        // byte 0.
        int audioType = getAudioType(context, sound);
        
        if(audioType == 3)
            throw new Exception("Failed to get audio type");
        
        data = createFileStream(context, sound);
        if(data == null)
            throw new Exception("Failed to get audio stream");

        int sample_rate = DEFAULT_SAMPLE_RATE;
        // The byte count reported right after opening is taken as the total sample length; only
        // WAV and WND replace it below, while CAF keeps the full file size.
        int sample_length = data.available();
        double duration = 0.0;
        
        // WAV handling assumes a canonical 44-byte header: an 88244-byte file yields 88200 sample
        // bytes starting at offset 44, played at DEFAULT_SAMPLE_RATE.
        if(audioType == 1) {
            // Skip the 44 byte WAVE header
            sample_length -= 44;
            data = new PartialStream(data, 44, sample_length);
        }
        else if(audioType == 0) {
            // CAFStream parses the container itself and exposes the sample rate, so only the rate
            // is taken from it here.
            CAFStream caf = new CAFStream(data);
            data = caf;
            sample_rate = caf.SamplesPerSec;
        } else if(audioType == 2) {
            
            // Only the first sound in the WND file (index 0) is played here, while the header
            // helpers further down use sound.getSoundIndex().
            WhiteNoiseData wnd_data = new WhiteNoiseData(context, data);
            WNDSoundHeader wnd_header = wnd_data.getSound(0);
            
            sample_rate = wnd_header.rate;
            sample_length = wnd_header.soundSize;
            // Duration is only known for WND input; for WAV and CAF it stays 0.0.
            duration = wnd_data.getDuration(0);
            
            // Format 2 is a CAF-style payload decoded via the WND header, format 1 is raw data
            // sliced by offset and dataSize, and any other value throws after logging.
            if(wnd_header.format == 2)
                data = new CAFStream(wnd_header, data);
            else if(wnd_header.format == 1)
                data = new PartialStream(data, wnd_header.offset, wnd_header.dataSize);
            else {
                Log.e(TAG, "Attempted to play unknown format: " + wnd_header.format);
                throw new Exception("Unknown audio format");
            }
                
        }
        
        AudioThread audioThread = new AudioThread(sound, loops, sample_rate);
        int buffer_size = audioThread.getBufferSize();
        
        audioThread.setLength(sample_length);
        audioThread.setDuration(duration);
        // Buffers four AudioThread buffers' worth of input so that disk reads stay ahead of
        // playback.
        TMBufferedInputStream buffer = new TMBufferedInputStream(data, buffer_size * 4 );
        
        int old_priority = audioThread.getPriority();

        // Raised before returning so the caller receives the thread already at maximum priority;
        // the old value is only logged.
        audioThread.setPriority( Thread.MAX_PRIORITY );
        audioThread.setInput(buffer);
        Log.d(TAG, "AudioThread priority changed from: " + old_priority + " to: " + Thread.MAX_PRIORITY);
        
        return audioThread;
    }

    /**
     * Rotating about the origin and mapping the rectangle swaps width and height for 90 and 270
     * degrees: 600x400 bounds become a 400x600 rectangle. The position may go negative, but
     * calculateCutFrame reads only width and height.
     */
    private static RectF createBitmapRectF(BitmapFactory.Options options, int angle) {
        RectF size = new RectF( 0,0, options.outWidth, options.outHeight );

        Matrix m = new Matrix();
        m.setRotate(angle);
        m.mapRect(size);
        return size;
    }
    
    /**
     * Same cut without a color filter.
     */
    public static Bitmap createCutBitmap(Bitmap bitmap, Rect frameSize, Rect cutFrame) {
        return createCutBitmap(bitmap, frameSize, cutFrame, null);
    }

    /**
     * Attempts to create an input stream for reading from the audio file specified
     * @param path The path string to the audio file
     * @return Returns an InputStream object for the audio file on success, null otherwise.
     */
    public static InputStream createFileStream(String path)
    {
        try {
            if(path != null && path.length() != 0) {
                RandomAccessFile m_stream = new RandomAccessFile(path, "r");
                InputStream stream = new RAFStream(m_stream);
                return stream;
            }
        } catch (Exception e) {
            Log.logException(TAG, "Failed to open audio stream for: " + path, e);
        }

        return null;
    }
    
    /**
     * Composes one bitmap from a scene's unique sounds. One sound fills the whole image, two share
     * it side by side, three are stacked as strips, and four or more fill quadrants, with a fifth
     * sound drawn as a centered, outlined badge. Each tile is cropped from that sound's photo, or
     * from a default or missing-sound placeholder, and an empty scene yields null.
     */
    public static Bitmap createImageForSceneForSize(Context context, SoundScene scene, ImageUtils.Size size) {
        
        List<SoundInfo> filtered = scene.getUniqueSounds();
        
        if(filtered.size() <= 0)
            return null;
        
        int totalWidth = size.width;
        int totalHeight = size.height;
        
        Log.d(TAG, "Creating image for " + scene.getLabel() + " of size " + totalWidth + "x" + totalHeight + " sounds: " + filtered.size());

        // The gap between tiles is one density-independent pixel truncated to whole pixels, e.g.
        // density 2.75 gives a 2 px margin.
        final int margin = (int)(context.getResources().getDisplayMetrics().density * 1.0f);
        
        List<Rect> frames = new ArrayList<Rect>();
        
        // Quadrants are each half the size and shifted by the margin, leaving a black seam; the
        // right and bottom tiles extend margin pixels past the canvas edge, where drawing clips
        // them.
        if(filtered.size() >= 4) {
            int halfWidth = (totalWidth / 2);
            int halfHeight = (totalHeight / 2);
            
            Rect topLeftFrame = new Rect(0,0, halfWidth, halfHeight);
            frames.add(topLeftFrame);
            frames.add(new Rect(topLeftFrame.width() + margin, 0, topLeftFrame.width() + margin + halfWidth, halfHeight));
            frames.add(new Rect(0, topLeftFrame.height() + margin, halfWidth, topLeftFrame.height() + margin + halfHeight));
            frames.add(new Rect(topLeftFrame.width() + margin , topLeftFrame.height() + margin, topLeftFrame.width() + margin + halfWidth, topLeftFrame.height() + margin + halfHeight));
            
            // The fifth frame is a square of the smaller half dimension centered on the image,
            // e.g. 576x1024 gives a 288 px badge at (144,368)-(432,656); it is drawn only when a
            // fifth sound exists.
            float badgeSize = (float)Math.min(halfWidth, halfHeight);
            int halfBadgeSize = (int) badgeSize / 2;
            int badgeLeft = halfWidth - halfBadgeSize;
            int badgeTop = halfHeight - halfBadgeSize;
            int badgeRight = badgeLeft + (int)badgeSize;
            int badgeBottom = badgeTop + (int)badgeSize;
            
            frames.add(new Rect( badgeLeft, badgeTop, badgeRight, badgeBottom ));
            
        } else if (filtered.size() == 3) {
            
            // Horizontal strips a third of the height each. For a 1024 px height and 2 px margin
            // they span 0-341, 343-684 and 686-1027, the last clipped at 1024.
            int splitHeight = totalHeight / filtered.size();

            Rect firstFrame = new Rect(0,0, totalWidth, splitHeight);
            Rect secondFrame = new Rect(0,firstFrame.height() + margin,totalWidth, firstFrame.height() + margin + splitHeight);
            Rect thirdFrame = new Rect(0, (secondFrame.height() + margin) * 2,totalWidth, (secondFrame.height() + margin) * 2 + splitHeight);
            frames.add(firstFrame);
            frames.add(secondFrame);
            frames.add(thirdFrame);;
            
        } else if(filtered.size() == 2) {
            
            // Two vertical halves, the second shifted right by the margin.
            int splitWidth = totalWidth / filtered.size();
            Rect firstFrame = new Rect(0,0, splitWidth, totalHeight);
            Rect secondFrame = new Rect(firstFrame.width() + margin, 0, firstFrame.width() + margin + splitWidth, totalHeight);
            Rect thirdFrame = new Rect((secondFrame.width() + margin) * 2, 0, (secondFrame.width() + margin) * 2 + splitWidth, totalHeight);
            frames.add(firstFrame);
            frames.add(secondFrame);
            frames.add(thirdFrame);;
            
        } else
            frames.add( new Rect(0,0, totalWidth, totalHeight) );
        
        // ARGB_8888 canvas painted black so seams and any uncovered area appear black.
        Bitmap b = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        if(b == null)
            return null;
        
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.BLACK);
        
        for(int i = 0; i < filtered.size(); i++) {
            SoundInfo sound = filtered.get(i);
            Rect frame = frames.get(i);
            ImageUtils.Size cut = new ImageUtils.Size(frame.width(), frame.height());
            
            Bitmap image = null;
            
            // Asset sounds crop their bundled image around the sound's focus point; other sounds
            // use an image in the data directory, and if none exists a placeholder cropped from
            // the center.
            if(isAsset(context, sound)) {
                image = createResizedImageFromAsset(context, sound.getFilename(), cut, sound.getFocusX(), sound.getFocusY());
            } else {
                String path = findImageForSound(context, sound);
                if(path != null) {
                    image = createResizedImage(path, cut, sound.getFocusX(), sound.getFocusY());
                } else {

                    String prefixEmblem = "default_photo";

                    // A sound whose audio file cannot be found gets the "missing_photo"
                    // placeholder instead of "default_photo".
                    if(isSoundMissing(context, sound))
                        prefixEmblem = "missing_photo";

                    Bitmap dummy = getDefaultPhotoWithName(context, prefixEmblem, cut, null);
                    if(dummy != null) {
                        image = createResizedImage(dummy, cut, 0.5f, 0.5f, 0);
                        // The placeholder was only needed as a crop source, so it is recycled once
                        // the tile is cut from it.
                        ImageUtils.recycleBitmapIfNeeded(dummy);
                    }
                }
            }
            
            if(image != null) {

                // Outline the centered badge frame when drawing the fifth sound
                if (i + 1 == 5) {

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(margin * 2);
                    paint.setColor(Color.BLACK);


                    canvas.save();
                    canvas.drawRect(frame, paint);
                    canvas.restore();
                }

                canvas.save();
                canvas.drawBitmap(image, null, frame, null);
                canvas.restore();
                // The canvas already holds the pixels, so each tile is recycled right away to
                // limit memory while the loop continues.
                ImageUtils.recycleBitmapIfNeeded(image);
            } else {
                Log.w(TAG, "Failed to find photo for sound: " + sound.getUUID() + "!");
            }

        }
        
        return b;
    }
    
    /**
     * Creates metadata for a new sound whose filename is its uuid prefixed with a dot, so file
     * lookups search for names such as ".<uuid>.wnd" and ".<uuid>.jpg".
     */
    public static SoundInfo createNewSoundInfo(Context context, String soundSource) {
        String uuid = Utils.genUUID();
        String fileName = "." + uuid;
        SoundInfo info = new SoundInfo();
        
        info.getDictionary().put("uid", uuid);
        info.getDictionary().put("filename", fileName);
        info.getDictionary().put("deviceid", Utils.getDeviceId(context));
        
        String currentLanguage = Utils.getCurrentLanguageId();
        // Language and source are stored only when non-empty; a source of "generator" later makes
        // isGeneratedSound true.
        if(!currentLanguage.isEmpty())
            info.getDictionary().put("language", currentLanguage);
        
        if(soundSource != null && !soundSource.isEmpty())
            info.getDictionary().put("source", soundSource);
        
        return info;
    }

    private static RequestCreator createPicassoRequestForImage(Context context, SoundScene scene, int width, int height, boolean placeholder) {
        String uuid = scene.getUUID();
        Uri.Builder builder = new Uri.Builder();
        Uri uri = builder.scheme("whitenoise").authority("image").appendPath(uuid).appendQueryParameter("vw", String.valueOf(width)).appendQueryParameter("vh", String.valueOf(height)).build();

        RequestCreator request = Picasso.get().load(uri);
        if(placeholder) {
            // The placeholder is the scene tint with each channel halved and opaque alpha, e.g.
            // 0xFF80C0FF becomes 0xFF40607F. Computing the tint may first build the scene picture
            // when none is stored.
            int color = getTintColorForScene(context, scene);
            int half_color = Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);

            request.placeholder(new ColorDrawable(half_color))
                    .error(R.drawable.default_photo);

        } else
            request.noPlaceholder();

        return request;
    }

    /**
     * Same scheme under the "thumb" authority with the thumbnail size and a 1/0 rounded flag in
     * the query.
     */
    private static RequestCreator createPicassoRequestForThumbnail(Context context, SoundScene scene, int thumbSize, boolean rounded, boolean placeholder) {
        String uuid = scene.getUUID();
        Uri.Builder builder = new Uri.Builder();
        Uri uri = builder.scheme("whitenoise").authority("thumb").appendPath(uuid).appendQueryParameter("s", String.valueOf(thumbSize)).appendQueryParameter("rounded", String.valueOf(rounded ? 1 : 0)).build();

        RequestCreator request = Picasso.get().load(uri);
        if(placeholder) {
            int color = getTintColorForScene(context, scene);
            int half_color = Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);

            Drawable placeholder_draw;
            // Rounded thumbnails get an oval placeholder sized to the thumbnail so the placeholder
            // matches the circular result.
            if(rounded) {

                OvalShape draw_shape = new OvalShape();
                draw_shape.resize(thumbSize, thumbSize);

                ShapeDrawable draw = new ShapeDrawable(draw_shape);
                draw.getPaint().setColor(half_color);
                placeholder_draw = draw;

            } else {
                placeholder_draw = new ColorDrawable(half_color);

            }

            request.placeholder(placeholder_draw).error(R.drawable.default_thumb);

        } else
            request.noPlaceholder();

        return request;
    }
    
    /**
     * Crops an in-memory bitmap to the requested size around the focus point. The rectangle comes
     * from the bounds rotated by angle, while src itself is not rotated here. The source bitmap is
     * left to the caller to recycle, and an invalid size or empty source gives null.
     */
    public static Bitmap createResizedImage(Bitmap src, ImageUtils.Size size, float focusX, float focusY, int angle){
        // Requests a collection before allocating the output bitmap.
        System.gc();

        if(src == null)
            return null;

        //===================================
        //Calculate size of bitmap
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = src.getWidth();
        o.outHeight = src.getHeight();
        
        RectF bitmapSize = createBitmapRectF(o, angle);
        Rect cutRect = calculateCutFrame(bitmapSize, size, focusX, focusY);
        if(cutRect != null) {
            Rect spec = new Rect(0,0, size.width, size.height );

            Bitmap cutThumb = createCutBitmap(src, spec, cutRect);

            return cutThumb;
        }
        
        return null;
    }
    
    /**
     * Asset crop without a color filter.
     */
    public static Bitmap createResizedImageFromAsset(Context context, String fileName, ImageUtils.Size size, float focusX, float focusY) {
        return createResizedImageFromAsset(context, fileName, size, focusX, focusY, null);
    }

    /**
     * Draws src into a square of thumbSize.width pixels, optionally masked to a circle, and
     * recycles src, so callers must not use src afterwards. Non-positive sizes are replaced in the
     * caller's Size object with 80 px.
     */
    private static Bitmap createThumbBitmap(Bitmap src, ImageUtils.Size thumbSize, boolean rounded) {
        if(src == null)
            return null;

        if(thumbSize.width <= 0)
            thumbSize.width = 80;
        
        if(thumbSize.height <= 0)
            thumbSize.height = 80;
        
        final int thumbDrawSize = thumbSize.width;
        
        Bitmap b = Bitmap.createBitmap(thumbDrawSize, thumbDrawSize, Bitmap.Config.ARGB_8888);
        if(b == null)
            return null;
        
        Canvas canvas = new Canvas(b);
        // A nearly transparent fill (alpha 1) leaves everything outside the circle see-through in
        // rounded thumbnails.
        canvas.drawARGB(1, 0, 0, 0);

        final Paint paint = new Paint();

        if(rounded) {
            paint.setColor(0xFF505050);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            float half = (thumbSize.width / 2f);
            canvas.drawCircle(half, half, half, paint);

            // After the gray circle is drawn, SRC_IN keeps the photo only where the circle already
            // has pixels, which clips it to an anti-aliased disc.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        }

        canvas.drawBitmap(src, null, new Rect(0,0,thumbDrawSize, thumbDrawSize), paint);

        if(!src.isRecycled())
            src.recycle();

        return b;
    }
    
    /**
     * The requested size is in density-independent units; 0 or less becomes THUMBNAIL_SIZE, and at
     * density 2.0 an 80 request decodes a 160x160 crop before masking.
     */
    public static Bitmap createThumbImageFromFile(Context context, String pathToBitmap, int requestedThumbSize, float focusX, float focusY, boolean rounded) {
        if(requestedThumbSize <= 0 )
            requestedThumbSize = THUMBNAIL_SIZE;
        
        int thumbSize = (int)Utils.getPixelsForDensity(context, requestedThumbSize);
        ImageUtils.Size size = new ImageUtils.Size(thumbSize, thumbSize);
        
        Bitmap bitmap = createResizedImage(pathToBitmap, size, focusX, focusY);
        return createThumbBitmap(bitmap, size, rounded);
    }
    
    public static Bitmap createThumbImageFromImage(Context context, Bitmap src, int requestedThumbSize, float focusX, float focusY, boolean rounded) {
        // Only 0 is replaced here; a negative size reaches createThumbBitmap, which substitutes 80
        // px. src is recycled by that call.
        if( requestedThumbSize == 0 )
            requestedThumbSize = THUMBNAIL_SIZE;
        
        int thumbSize = (int)Utils.getPixelsForDensity(context, requestedThumbSize);
        ImageUtils.Size size = new ImageUtils.Size(thumbSize, thumbSize);
        return createThumbBitmap(src, size, rounded);
    }
    
    public static Bitmap createThumbImageFromResource(Context context, int resId, int requestedThumbSize, float focusX, float focusY, boolean rounded) {
        // A resource id of 0 means no resource and yields null.
        if(resId == 0)
            return null;

        if(requestedThumbSize <= 0 )
            requestedThumbSize = THUMBNAIL_SIZE;
        
        int thumbSize = (int)Utils.getPixelsForDensity(context, requestedThumbSize);
        ImageUtils.Size size = new ImageUtils.Size(thumbSize, thumbSize);
        Bitmap bitmap = createResizedImage(context, resId, size, focusX, focusY);
        return createThumbBitmap(bitmap, size, rounded);
    }
    
    /**
     * Asset photos live only under "sounds/" with a ".jpg" extension; existence is checked by
     * opening the asset.
     */
    public static String findAssetImagePath(Context context, SoundInfo sound)
    {
        String file = sound.getFilename() + ".jpg";
        String imagePath = "sounds/" + file;
        
        if(tryOpenAsset(context, imagePath))
            return imagePath;
        
        return null;
    }

    /**
     * Returns the path for the first asset audio file found.
     * 
     * @param context The required Android Context object
     * @param sound The required SoundInfo object with a proper filename specified
     * @return Returns the path for the first audio file found. If no audio file is found null is returned
     */
    public static String findAssetSoundPath(Context context, SoundInfo sound) {
        
        for(int i = 0; i < SUPPORTED_SOUND_TYPES.length; i++) {
            String filename = sound.getFilename() + SUPPORTED_SOUND_TYPES[i];
            String soundName = "sounds/" + filename;
            String alarmName = "alarms/" + filename;

            if(tryOpenAsset(context, soundName))
                return soundName;

            if(tryOpenAsset(context, alarmName))
                return alarmName;
        }
        return null;
    }

    /**
     * Assets take precedence over disk files. The result is either an asset-relative path or an
     * absolute file path, and only the latter can be passed to createFileStream(String).
     */
    public static String findAudioFile(Context context, SoundInfo sound) {
        String path = findAssetSoundPath(context, sound);
        if(path != null && path.length() > 0)
            return path;
        
        return findAudioFileWithName(context, sound.getFilename());
    }
    
    /**
     * Returns the absolute path of the first extension that exists in the directory, or null.
     */
    public static String findAudioFileInDirectory(String path, String filename) {
        for(int i = 0; i < SUPPORTED_SOUND_TYPES.length; i++) {
            String soundPath = filename + SUPPORTED_SOUND_TYPES[i];
            File soundFile = new File(path,soundPath);

            if(soundFile.exists())
                return soundFile.getAbsolutePath();
        }
        
        return null;
    }
    
    /**
     * Searches the app data directory before the files directory, so when both hold the same name
     * the data directory copy is returned.
     */
    public static String findAudioFileWithName(Context context, String filename) {
        
        if(context == null || filename == null || filename.length() == 0)
            return null;
        
        String dataPath = Utils.getDataDir(context);
        String filePath = context.getFilesDir().getAbsolutePath();
        
        String file = findAudioFileInDirectory(dataPath, filename);
        if(file != null)
            return file;
        
        file = findAudioFileInDirectory(filePath, filename);
        if(file != null)
            return file;

        return null;
    }
    
    /**
     * For each extension the data directory is checked before the "photos" cache, so data/x.jpg,
     * cache/x.jpg and data/x.jpeg are tried in that order, e.g. for x = "rain-640w-960h".
     */
    public static String findGeneratedImageFile(Context context, String filename) {
        if(context == null || filename == null || filename.length() == 0)
            return null;
        
        String dataPath = Utils.getDataDirWithFile(context, filename);
        String photoPath = Utils.getCacheDirWithFile(context, "photos", filename);
        
        for(int i = 0; i < SUPPORTED_IMAGE_TYPES.length; i++) {
         
            String dataFilePath = dataPath + SUPPORTED_IMAGE_TYPES[i];
            File dataFile = new File(dataFilePath);
            if(dataFile.exists())
                return dataFilePath;
            
            String tempFilePath = photoPath + SUPPORTED_IMAGE_TYPES[i];
            File tempFile = new File(tempFilePath);
            if(tempFile.exists())
                return tempFilePath;
        }

        return null;
    }
    
    /**
     * Checks the data directory only; cache copies are not considered here.
     */
    private static String findImageFile(Context context, String filename) {
        if(context == null || filename == null || filename.length() == 0)
            return null;
        
        String dataPath = Utils.getDataDirWithFile(context, filename);
        
        for(int i = 0; i < SUPPORTED_IMAGE_TYPES.length; i++) {
         
            String dataFilePath = dataPath + SUPPORTED_IMAGE_TYPES[i];
            File dataFile = new File(dataFilePath);
            if(dataFile.exists())
                return dataFilePath;

        }

        return null;
    }
    
    public static String findImageForScene(Context context, SoundScene scene)
    {
        if(context == null || scene == null)
            return null;

        // The current filename is searched before the legacy one; a null or empty legacy name
        // makes findImageFile return null.
        String filename = scene.getFilename();
        String legacyName = scene.getLegacyFilename();
        String path = findImageFile(context, filename);

        if(path != null && path.length() > 0)
            return path;

        path = findImageFile(context, legacyName );
        if(path != null && path.length() > 0)
            return path;

        return null;
    }
    
    public static String findImageForSound(Context context, SoundInfo sound)
    {
        if(context == null || sound == null)
            return null;
        
        return findImageFile(context, sound.getFilename());
    }

    /**
     * Matches each missing sound to import entries whose "name" equals the share name built from
     * the sound's label with "wna", ignoring case. The import list is reloaded for every missing
     * sound, and an entry matching two missing sounds is added once for each.
     */
    public static List<JsonObject> findImportsForMissingSounds(Context context, SoundScene scene) {
        if(context == null || scene == null)
            return new ArrayList<JsonObject>();

        List<JsonObject> results = new ArrayList<JsonObject>();

        List<SoundInfo> missingSounds = findMissingSoundsInScene(context, scene);
        for(SoundInfo info : missingSounds) {

            String shareName = WhiteNoiseShare.createShareNameFromLabel(info.getLabel(), "wna");

            List<JsonObject> files = WhiteNoiseShare.getImportAbsoluteFileList(context);
            for(JsonObject entry : files) {

                String importName = GsonHelper.getStringForKey(entry, "name", "");
                if(importName.length() == 0)
                    continue;

                if(importName.equalsIgnoreCase(shareName)) {
                    results.add(entry);
                }
            }
        }

        return results;
    }
    
    public static List<SoundInfo> findMissingSoundsInScene(Context context, SoundScene scene) {
        List<SoundInfo> missing = new ArrayList<SoundInfo>();
        List<SoundInfo> sounds = scene.getAllSounds();
        
        for(int i = 0; i < sounds.size(); i++) {

            SoundInfo info = sounds.get(i);
            // Asset sounds never count as missing because isSoundMissing returns false for them;
            // list order follows the scene.
            if(isSoundMissing(context, info))
                missing.add(info);
        }
        
        return missing;
    }

    public static String findOrCreatePlistFile(Context context, SoundScene scene) {
        if(context == null || scene == null)
            return null;

        // Ensures a trailing separator so the filename is not glued onto the directory name.
        String rootDir = Utils.getPreferredDataDir(context);
        char last = rootDir.charAt(rootDir.length() - 1);
        if(last != File.separatorChar) {
            rootDir += File.separatorChar;
        }

        String plistName = rootDir + scene.getFilename() + ".plist";

        File file = new File(plistName);
        // The property list is written only when no file exists, so an existing file is returned
        // as is even if the scene has changed since.
        if(!file.exists()) {
            PrintWriter writer;
            try
            {
                Log.d(TAG, "Plist file does not exist, saving plist file for export.");
                String dictionary = scene.serializeToPropertyList();

                writer = new PrintWriter(file);
                writer.write(dictionary);
                writer.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to create plist file: " + e.getMessage());
                return null;
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Same search as findGeneratedImageFile but falls back to the "thumbs" cache instead of
     * "photos".
     */
    public static String findThumbImageFile(Context context, String filename) {
        if(context == null || filename == null || filename.length() == 0)
            return null;
        
        String dataPath = Utils.getDataDirWithFile(context, filename);
        String thumbsPath = Utils.getCacheDirWithFile(context, "thumbs", filename);

        for(int i = 0; i < SUPPORTED_IMAGE_TYPES.length; i++) {
         
            String dataFilePath = dataPath + SUPPORTED_IMAGE_TYPES[i];
            File dataFile = new File(dataFilePath);
            if(dataFile.exists())
                return dataFilePath;
            
            String tempFilePath = thumbsPath + SUPPORTED_IMAGE_TYPES[i];
            File tempFile = new File(tempFilePath);
            if(tempFile.exists())
                return tempFilePath;
        }

        return null;
    }
    
    /**
     * Crops the named asset to the density-preferred size from its center through the color
     * filter. With a filename, it saves the result as "<filename>.jpg" in the data directory,
     * where the image lookups later find it.
     */
    public static Bitmap generateImageFromImage(Context context, String filename, String assetName, ColorFilter filter) {
        Bitmap b = createResizedImageFromAsset(context, assetName, getPreferredPhotoSize(context), 0.5f, 0.5f, filter);
        
        if(b != null && filename != null)
            saveGeneratedImage(context, b, filename);
        
        return b;
    }

    /**
     * Returns the bundled photo of a single asset scene at the preferred size. A bounds-only
     * decode reveals the stored size; a mismatch is re-cropped around the first sound's focus, and
     * a match is decoded straight to dest.
     */
    public static Bitmap getAssetPhotoForScene(Context context, SoundScene scene, ImageUtils.Size preferred, ImageUtils.Size dest) {
        try {

            InputStream input = openAssetPhotoStream(context, scene);
            if(input == null)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            // The bounds pass consumed the stream, so it is rewound to the start; this relies on
            // the asset stream supporting reset.
            input.reset();

            if(options.outWidth != preferred.width || options.outHeight != preferred.height) {

                SoundInfo info = scene.getSound(0);
                if(info != null) {

                    Log.d(TAG, "Regenerating asset photo for size: " + preferred.width + "x" + preferred.height + " from " + options.outWidth + "x" + options.outHeight);
                    // The legacy filename names the bundled asset when present; the current
                    // filename is the fallback.
                    String filename = scene.getLegacyFilename();
                    if(filename == null || filename.length() == 0)
                        filename = scene.getFilename();

                    Bitmap result = createResizedImageFromAsset(context, filename, preferred, info.getFocusX(), info.getFocusY());
                    input.close();

                    return result;

                }

            } else {
                Log.d(TAG, "Found asset photo with correct size: " + preferred.width + "x" + preferred.height);

                // Without a usable destination size the photo is decoded at the preferred size.
                if(dest == null || dest.width == 0 || dest.height == 0) {
                    dest = new ImageUtils.Size(preferred.width, preferred.height);
                }

                Bitmap result = ImageUtils.decodeBitmapStream(context, input, dest.width, dest.height);
                input.close();

                return result;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to get asset photo: " + e.getMessage());
        }

        return null;
    }

    /**
     * Same as getAssetPhotoForScene, but the asset is named directly under "sounds/" and any
     * re-crop uses the center.
     */
    public static Bitmap getAssetPhotoWithName(Context context, String photoName, ImageUtils.Size preferred, ImageUtils.Size dest) {
        try {

            String assetPath = "sounds/" + photoName + ".jpg";
            InputStream input = openAsset(context, assetPath);
            if(input == null)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            input.reset();

            if (options.outWidth != preferred.width || options.outHeight != preferred.height) {

                Log.d(TAG, "Regenerating asset photo for size: " + preferred.width + "x" + preferred.height + " from " + options.outWidth + "x" + options.outHeight);

                Bitmap result = createResizedImageFromAsset(context, photoName, preferred, 0.5f, 0.5f);
                input.close();

                return result;

            } else {
                Log.d(TAG, "Found asset photo with correct size: " + preferred.width + "x" + preferred.height);

                if(dest == null || dest.width == 0 || dest.height == 0) {
                    dest = new ImageUtils.Size(preferred.width, preferred.height);
                }

                Bitmap result = ImageUtils.decodeBitmapStream(context, input, dest.width, dest.height);
                input.close();

                return result;
            }

            } catch (Exception e) {
                Log.e(TAG, "Failed to get asset photo: " + e.getMessage());
            }

            return null;
    }
    
    /**
     * A file that cannot be opened reports type 3, the unknown code.
     */
    public static int getAudioType(String path) {
        int type = 3;
        InputStream m_input = createFileStream(path);
        if(m_input != null) {
            type = getAudioType(m_input);
            Utils.tryCloseHandle(m_input);
        }
        return type;
    }
    
    /**
     * Maps type codes to display names: 1 is PCM (WAV), 2 WND, 0 IMA4 (CAF); anything else shows
     * its number, e.g. "UNKNOWN (3)".
     */
    public static String getAudioTypeName(Context context, SoundInfo sound) {
        String result;
        int type = getAudioType(context, sound);
        switch(type) {
            case 1:
                result = "PCM";
                break;
            case 2:
                result = "WND";
                break;
            case 0:
                result = "IMA4";
                break;
            default:
                result = "UNKNOWN (" + type + ")";
        }

        return result;
    }

    /**
     * Only a single-sound scene carries a "classic" id, read from its sound; other scenes give "".
     */
    public static String getClassicUid(SoundScene scene) {
        if (scene == null)
            return "";

        if(scene.getContentType() == SoundScene.TYPE_SINGLE && scene.getAllSounds().size() == 1) {
            return scene.getAllSounds().get(0).getStringForKey("classic");
        }

        return "";
    }

    /**
     * Returns a new Size each call, so callers such as getPreferredPhotoSize can overwrite its
     * fields without altering a shared value.
     */
    public static ImageUtils.Size getDefaultPhotoSize() {
        return new ImageUtils.Size(PHOTO_DEFAULT_WIDTH, PHOTO_DEFAULT_HEIGHT);
    }

    /**
     * Non-positive preferred dimensions are replaced in the caller's own Size object. The lookup
     * then tries the cached copy named "<photoName>-<w>w-<h>h", next the bundled asset (caching
     * it), and finally the default_photo drawable at dest size.
     */
    public static Bitmap getDefaultPhotoWithName(Context context, String photoName, ImageUtils.Size preferred, ImageUtils.Size dest) {
        ImageUtils.Size defaults = getPreferredPhotoSize(context);
        if(preferred == null)
            preferred = defaults;

        if(preferred.width <= 0)
            preferred.width = defaults.width;

        if(preferred.height <= 0)
            preferred.height = defaults.height;

        if(dest == null)
            dest = getDefaultPhotoSize();

        String cachedName = getPhotoCacheName(photoName, preferred.width, preferred.height);
        String cachedPath = findGeneratedImageFile(context, cachedName);
        if(cachedPath != null)
            return ImageUtils.decodeBitmapFile(context, cachedPath, preferred.width, preferred.height);

        Bitmap b = getAssetPhotoWithName(context, photoName, preferred, dest);
        if(b != null) {
            saveImage(context, b, cachedName);
            return b;
        }

        // dest is always non-null by now, but a zero or negative size is replaced with preferred
        // before decoding the drawable.
        if(dest.width <= 0 || dest.height <= 0)
            dest = preferred;

        return ImageUtils.decodeBitmapResource(context, R.drawable.default_photo, dest.width, dest.height);
    }

    public static String getDisplayDescriptionForSound(Context context, SoundInfo sound) {
        
        String result = "";
        
        if(context == null || sound == null)
            return result;
        
        // Resource names are built from the filename, e.g. filename "rain" looks up
        // "sound_description_rain".
        String prefix = "sound_description_";
        result = Utils.getStringByName(context, prefix + sound.getFilename());
        
        return result;
        
    }
    
    public static String getDisplayLabelForAlarm(Context context, SoundInfo sound) {
        
        String result = "";
        
        if(context == null || sound == null)
            return result;
        
        String prefix = "alarm_title_";
        // Alarm titles key off the label instead, lower-cased with spaces turned into underscores:
        // "Ocean Waves" looks up "alarm_title_ocean_waves".
        String label = sound.getLabel().toLowerCase().replace(" ","_");
        result = Utils.getStringByName(context, prefix + label);
        
        return result;
        
    }
    
    public static String getDisplayLabelForSound(Context context, SoundInfo sound) {
        
        String result = "";
        
        if(context == null || sound == null)
            return result;
        
        String prefix = "sound_label_";
        result = Utils.getStringByName(context, prefix + sound.getFilename());
        
        return result;
        
    }

    public static String getDisplayTitleForSound(Context context, SoundInfo sound) {
        
        String result = "";
        
        if(context == null || sound == null)
            return result;
        
        String prefix = "sound_title_";
        result = Utils.getStringByName(context, prefix + sound.getFilename());
        
        return result;
        
    }

    /**
     * Builds the cache name that ties a photo to its pixel size: ("rain", 640, 960) gives
     * "rain-640w-960h", and a null name gives "-640w-960h".
     */
    public static String getPhotoCacheName(String photoName, int width, int height) {
        String cacheName = (photoName == null ? "" : photoName);
        cacheName += "-" + width + "w-" + height + "h";
        return cacheName;
    }
    
    /**
     * Resolves a scene photo through a chain, stopping at the first hit. It tries the cached photo
     * at the preferred size, then the bundled asset photo, then a collage of the scene's sounds,
     * then a default or missing placeholder. The asset and collage results are cached under
     * "<filename>-<w>w-<h>h"; the placeholder is cached under its own name.
     */
    public static Bitmap getPictureForScene(Context context, SoundScene scene, ImageUtils.Size preferred, ImageUtils.Size dest) {

        ImageUtils.Size defaultPictureSize = SoundInfoUtils.getPreferredPhotoSize(context);
        if(preferred == null)
            preferred = defaultPictureSize;
        
        if(preferred.width <= 0)
            preferred.width = defaultPictureSize.width;
        
        if(preferred.height <= 0)
            preferred.height = defaultPictureSize.height;
        
        if(dest == null)
            dest = SoundInfoUtils.getDefaultPhotoSize();
        
        String filename = scene.getFilename();
        if(filename == null || filename.length() == 0) {
            Log.w(TAG, "Could not find photo for scene that has no filename: " + scene.getLabel() + "(" + scene.getUUID() + " )");
            return null;
        }

        String cachedName = getPhotoCacheName(filename, preferred.width, preferred.height);
        // The cache key uses the preferred size, but the cached file is decoded at dest, which
        // defaults to 576x1024.
        String cachedPath = findGeneratedImageFile(context, cachedName);
        if(cachedPath != null) 
            return ImageUtils.decodeBitmapFile(context, cachedPath, dest.width, dest.height);

        Bitmap b = getAssetPhotoForScene(context, scene, preferred, dest);
        if(b != null) {
            saveImage(context, b, cachedName);
            return b;
        }
        
        // Compose a picture from the scene's sounds
        b = createImageForSceneForSize(context, scene, preferred);
        if(b != null) {
            saveImage(context, b, cachedName);
            return b;
        }

        String prefix = "default_photo";
        // Only a single-sound scene can be flagged missing; mixes get "default_photo".
        if(SoundInfoUtils.isSoundMissing(context, scene)) {
            prefix = "missing_photo";
        }

        b = getDefaultPhotoWithName(context, prefix, preferred, dest);
        return b;
    }
    
    /**
     * The view size becomes the decode target while the stored photo size stays density-based.
     */
    public static Bitmap getPictureForSceneForViewSize(Context context, SoundScene scene, int vw, int vh) {
        ImageUtils.Size dest = new ImageUtils.Size(vw,vh);
        return getPictureForScene(context, scene, null, dest);
    }

    public static Bitmap getPictureForSceneWithSize(Context context, SoundScene scene, int w, int h) {
        ImageUtils.Size preferred = new ImageUtils.Size(w, h);
        return getPictureForScene(context, scene, preferred, null);
    }

    public static Bitmap getPictureForSoundWithSize(Context context, SoundInfo sound, int w, int h) {
        // Wrapping the sound in a one-sound scene reuses the scene lookup chain and its cache
        // names.
        SoundScene scene = new SoundScene(sound);
        return getPictureForSceneWithSize(context, scene, w, h);
    }

    /**
     * Chooses photo pixels by screen dpi: 320 or more gives 576x1024, 240 or more 640x960, 160 or
     * more 320x480, and anything lower 160x240. A null context keeps the 576x1024 default.
     */
    public static ImageUtils.Size getPreferredPhotoSize(Context context) {
        ImageUtils.Size result = getDefaultPhotoSize();
        if(context != null) {
            int dpi = Utils.getScreenDpi(context);

            if(dpi >= DisplayMetrics.DENSITY_XHIGH) {
                // Extra High Density
                result.width = PHOTO_XHIGH_WIDTH;
                result.height = PHOTO_XHIGH_HEIGHT;
            } else if (dpi >= DisplayMetrics.DENSITY_HIGH) {
                // High Density
                result.width = PHOTO_HIGH_WIDTH;
                result.height = PHOTO_HIGH_HEIGHT;
            } else if (dpi >= DisplayMetrics.DENSITY_MEDIUM) {
                // Medium Density
                result.width = PHOTO_MED_WIDTH;
                result.height = PHOTO_MED_HEIGHT;
            } else {
                // Low Density
                result.width = PHOTO_LOW_WIDTH;
                result.height =  PHOTO_LOW_HEIGHT;
            }
        }

        return result;
    }

    public static int getSoundChannels(Context context, SoundInfo sound) {
        // A positive "channels" entry is used without touching the file; otherwise the WND header
        // is read and its value stored back into the dictionary.
        int channels = DictionaryObject.getIntForKey(sound.getDictionary(), "channels", -1);
        if(channels > 0)
            return channels;
        
        WNDSoundHeader preferred = getSoundHeader(context, sound);
        if(preferred != null) {
            sound.getDictionary().put("channels", preferred.channels);
            return preferred.channels;
        }
        
        // Non-WND or unreadable sounds are assumed mono.
        return 1;
    }
    
    public static double getSoundDuration(Context context, SoundInfo sound) {
        WhiteNoiseData wnd_data = openSoundDataFile(context, sound);
        if(wnd_data != null) {
            
            // Duration is read for this sound's own index within the WND file, and the file is
            // closed before returning.
            double duration = wnd_data.getDuration(sound.getSoundIndex());
            
            wnd_data.close();
            
            return duration;
        }
        
        // Returns -1.0 when the sound is not a readable WND file.
        return -1.0;
    }
    
    public static WNDFileHeader getSoundFileHeader(Context context, SoundInfo sound) {
        WhiteNoiseData wnd_data = openSoundDataFile(context, sound);
        if(wnd_data != null) {
            WNDFileHeader header = wnd_data.getFileHeader();

            wnd_data.close();

            return header;
        }

        return null;
    }
    
    public static WNDSoundHeader getSoundHeader(Context context, SoundInfo sound) {
        WhiteNoiseData wnd_data = openSoundDataFile(context, sound);
        if(wnd_data != null) {
            // Opens the WND file, reads the header at the sound's index, and closes the file
            // before returning the header.
            WNDSoundHeader header = wnd_data.getSound(sound.getSoundIndex());

            wnd_data.close();

            return header;
        }

        return null;
    }
    
    public static int getSoundRate(Context context, SoundInfo sound) {
        WNDSoundHeader header = getSoundHeader(context, sound);
        
        if(header != null)
            return header.rate;
        
        // Returns -1 when no WND header is available.
        return -1;
    }

    public static String getSoundSlug(SoundScene scene) {
        if (scene == null)
            return "";

        StringBuilder builder = new StringBuilder();

        List<SoundInfo> sounds = scene.getAllSounds();
        for(int i = 0; i < sounds.size(); i++) {
            SoundInfo info = sounds.get(i);
            // Labels are joined with no separator: "Rain" and "Ocean Waves" give
            // "rainocean-waves".
            builder.append( info.getLabel().toLowerCase(Locale.US).replace(' ','-') );
        }

        return builder.toString();
    }

    public static int getSoundVersion(Context context, SoundInfo sound) {
        // Same caching as getSoundChannels but for the file version; non-WND sounds report version
        // 1.
        int version = DictionaryObject.getIntForKey(sound.getDictionary(), "version", -1);
        if(version > 0)
            return version;
        
        WNDFileHeader preferred = getSoundFileHeader(context, sound);
        if(preferred != null) {
            sound.getDictionary().put("version", preferred.version);
            return preferred.version;
        }
        return 1;
    }
    
    /**
     * The thumbnail comes from the scene chain with its default size, so it may be the bundled
     * default thumbnail.
     */
    public static BitmapDrawable getThumbnailDrawableForScene(Context context, SoundScene scene) {
        Bitmap thumb = getThumbnailForScene(context, scene);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), thumb);
        return drawable;
    }
    
    public static Bitmap getThumbnailForScene(Context context, SoundScene scene) {
        return getThumbnailForScene(context, scene, THUMBNAIL_SIZE, false);
    }

    /**
     * A stored tint whose RGB bits are all zero (black or unset, any alpha) counts as absent. It
     * is then derived from the scene picture's vibrant Palette color, defaulting to white, and
     * stored on the scene.
     */
    public static int getTintColorForScene(Context context, SoundScene scene) {
        if (scene == null)
            return 0xFFFFFFFF;

        int color = scene.getTintColor();
        if ((color & 0x00FFFFFF) == 0x00) {

            // This can decode or compose a full scene picture, which makes the first call for a
            // scene far more costly than later ones.
            Bitmap pic = getPictureForScene(context, scene);
            if (pic != null) {

                color = Palette.generate(pic).getVibrantColor(0xFFFFFFFF);

                scene.setTintColor(color);
                Log.d(TAG, "Generated color for scene: " + color);
            }

            // If the derived color is still black in RGB, opaque white is returned without being
            // stored.
            if ((color & 0x00FFFFFF) == 0x00) {
                return 0xFFFFFFFF;
            }
        }

        // Force any color to be 100% alpha.
        color = (color | 0xFF000000);

        // Alpha is forced to 0xFF, e.g. 0x0080C0FF is returned as 0xFF80C0FF.
        return color;
    }

    /**
     * Like getClassicUid, but reads the "upgrade" key of a single-sound scene.
     */
    public static String getUpgradeUid(SoundScene mScene) {
        if (mScene == null)
            return "";

        if(mScene.getContentType() == SoundScene.TYPE_SINGLE && mScene.getAllSounds().size() == 1) {
            return mScene.getAllSounds().get(0).getStringForKey("upgrade");
        }

        return "";
    }
    
    public static boolean hasMissingSounds(Context context, SoundScene scene) {
        if(scene == null)
            return false;
        
        List<SoundInfo> sounds = scene.getAllSounds();
        for(SoundInfo info : sounds) {
            // Checks every sound, so unlike isSoundMissing(scene) this also covers mixes.
            if(!isAsset(context, info) && isSoundMissing(context, info))
                return true;
        }
        
        return false;
    }
    
    public static boolean hasMissingSoundsInDirectory(Context context, SoundScene scene, String directory) {
        if(scene == null)
            return false;

        if(directory == null || directory.length() == 0)
            return false;
        
        List<SoundInfo> sounds = scene.getAllSounds();
        for(SoundInfo info : sounds) {
            // Only the given directory is searched, not the default data and files directories.
            if(!isAsset(context, info) && isSoundMissingFromDirectory(directory, info))
                return true;
        }
        
        return false;
    }

    /**
     * Returns true if the specified SoundScene object is an asset
     * @param context The required Android Context
     * @param scene The SoundScene object
     * @return Returns true if the specified SoundScene object is an asset
     */
    public static boolean isAsset(Context context, SoundScene scene)
    {
        // Mixes are never assets; a single scene is an asset when its first sound resolves to a
        // bundled asset.
        if(scene.getContentType() == SoundScene.TYPE_MIX)
            return false;
        
        List<SoundInfo> sounds = scene.getAllSounds();
        if(sounds.size() > 0) {
            SoundInfo sound = sounds.get(0);
            if(sound != null)
                return isAsset(context, sound);
        }
        
        return false;
    }
    
    public static boolean isAudioFileAvailable(Context context, SoundInfo sound) {
        // Looks only in the data and files directories, so an asset-only sound reports false here.
        String filePath = findAudioFileWithName(context, sound.getFilename());
        return filePath != null && filePath.length() > 0;
    }
    
    public static boolean isCorrupt(Context context, String path)
    {
        // A null or empty path is reported as not corrupt. WND files are corrupt when their header
        // is invalid or reading throws, unknown types are corrupt, and CAF and WAV files are not
        // inspected.
        boolean is_corrupt = false;
        if(path != null && path.length() != 0)
        {
            int audioType = getAudioType(path);
            if( audioType == 2)
            {
                InputStream m_data = null;
                try
                {
                    m_data = createFileStream(path);
                    WhiteNoiseData wnd_data = new WhiteNoiseData(context, m_data);
                    is_corrupt = !wnd_data.isValid();
                }
                catch (Exception e)
                {
                    Log.logException(TAG, "Error reading file", e );
                    return true;
                }
                finally
                {
                    Utils.tryCloseHandle(m_data);
                }
        
            }
            else if( audioType == 3)
                is_corrupt = true;
        }
        return is_corrupt;
    }
    
    /**
     * The SoundInfo object creates an entry for its source value.  If the source value exists and indicates the sound was generated by the generator
     * then this method returns true.
     * 
     * @param context  The required Android Context object
     * @param sound The required SoundInfo object
     * @return Returns true if this SoundInfo object was generated by the generator, false otherwise
     */
    public static boolean isGeneratedSound(Context context, SoundInfo sound) {
        if(isAsset(context, sound ))
            return false;
        
        // The source match ignores case, so "Generator" also counts.
        String source = sound.getStringForKey("source");
        return (source != null && source.equalsIgnoreCase("generator"));
    }

    /**
     * Only the presence of a "market" key matters; its value is never read.
     */
    private static boolean isMarketSound(NSDictionary info) {
        if (info == null)
            return false;

        return info.containsKey("market");
    }
    
    /**
     * Returns true if the SoundScene is a recording, false otherwise.  The SoundScene must be a sound and not a mix.
     * 
     * @param context The required Android Context object
     * @param scene The required SoundScene object
     * @return Returns true if the SoundScene object is a recording
     */
    public static boolean isRecording(Context context, SoundScene scene) {
        
        if(scene == null)
            return false;

        if(scene.getContentType() == SoundScene.TYPE_MIX)
            return false;
        
        List<SoundInfo> sounds = scene.getAllSounds();
        if(sounds.size() > 0) {
            SoundInfo sound = sounds.get(0);
            if(sound != null)
                return isRecording(context, sound);
        }
        
        return false;
    }
    
    public static boolean isSoundMissing(Context context, SoundScene scene)
    {
        // Only a single scene with exactly one sound can be missing; mixes always report false,
        // use hasMissingSounds for them.
        if(scene.getContentType() == SoundScene.TYPE_SINGLE && scene.getSoundCount() == 1) {
            return isSoundMissing(context, scene.getSound(0));
        }

        return false;
    }
    
    public static boolean isSoundMissingFromDirectory(String directory, SoundScene scene) {
        if(scene.getContentType() == SoundScene.TYPE_SINGLE && scene.getSoundCount() == 1) {
            return isSoundMissingFromDirectory(directory, scene.getSound(0));
        }

        return false;
    }
    
    /**
     * Returns true if the sound specified is a stereo sound.
     * 
     * @param context The required Android Context object
     * @param scene The required SoundScene object
     * @param path A required String specifying the path to the audio file
     * @return Returns true if the sound is a stereo sound, false otherwise.
     */
    public static boolean isStereoSound(Context context, SoundScene scene, String path) {
        // Only a single scene with exactly one sound can be stereo; mixes report false.
        if(scene.getContentType() == SoundScene.TYPE_SINGLE && scene.getSoundCount() == 1) {
            return isStereoSound(context, scene.getSound(0), path);
        }

        return false;
    }

    public static boolean isStockSound(Context context, SoundInfo sound) {
        if(sound == null)
            return false;
        
        // The explicit "stock" entry decides outright, true or false. Without it a non-empty
        // "upgrade" id makes the sound stock. Otherwise the sound is compared to the first sound
        // of each engine stock scene, and finally any asset sound counts as stock.
        NSDictionary info = sound.getDictionary();
        if(info.containsKey("stock")) {
            return sound.getBoolForKey("stock");
        } else if(info.containsKey("upgrade")) {
            String upgradeId = sound.getStringForKey("upgrade");
            if(upgradeId != null && upgradeId.length() > 0)
                return true;
        }
        
        List<SoundScene> stockScenes = WhiteNoiseEngine.sharedInstance(context).getStockScenes();
        for(int i = 0; i < stockScenes.size(); i++) {
            SoundScene scene = stockScenes.get(i);
            if(scene.getSoundCount() > 0) {
                if(scene.getSound(0).equals(sound))
                    return true;
            }
        }
        
        if(isAsset(context, sound))
            return true;
        
        return false;
    }
    
    /**
     * A single scene is valid only with exactly one valid sound. A mix needs one to five sounds,
     * matching the five collage frames, but its sounds themselves are not checked, and any other
     * content type is invalid.
     */
    public static boolean isValidScene(Context context, SoundScene scene, String folderPath) {
        
        if(scene.getContentType() == SoundScene.TYPE_SINGLE) {

            List<SoundInfo> sounds = scene.getAllSounds();
            if(sounds.size() < 1 || sounds.size() > 1 )
                return false;

            return isValidSound(context, sounds.get(0), folderPath);
        }
        
        if(scene.getContentType() == SoundScene.TYPE_MIX) {
            List<SoundInfo> sounds = scene.getAllSounds();
            if(sounds.size() > 5 || sounds.size() < 1)
                return false;

            return true;
        }
        
        return false;
    }
    
    /**
     * Asset sounds are always valid. Otherwise the audio file must exist in folderPath, or in the
     * default directories when folderPath is null, and must pass SOUND_FILTER.
     */
    public static boolean isValidSound(Context context, SoundInfo sound, String folderPath) {
        
        if(isAsset(context, sound))
            return true;

        String path = null;
        if(folderPath != null)
            path = findAudioFileInDirectory(folderPath, sound.getFilename() );
        else
            path = findAudioFileWithName(context, sound.getFilename() );

        if(path == null)
            return false;

        // A filter test by substring: with SOUND_FILTER "rain,import" a sound named "rain" passes,
        // an imported WND file passes as "import", and "ocean" fails.
        if(SOUND_FILTER.length() > 0) {

            String type = sound.getFilename();

            if(canDeleteAudio(context, path))
                type = "import";

            if(!SOUND_FILTER.contains(type)) {
                Log.d(TAG, "Failed to find " + type + " in filter.");
                return false;
            }
        }

        return true;
    }
    
    public static void loadBitmapForSceneIntoImageViewOfSize(Context context, SoundScene scene, int vw, int vh, ImageView view) {
        // Loads asynchronously through Picasso with the tinted placeholder and falls back to
        // default_photo on error.
        RequestCreator request = createPicassoRequestForImage(context, scene, vw, vh, true);
        request.into(view);
    }

    public static void loadThumbnailOfSizeForSceneIntoImageView(Context context, SoundScene scene, int size, boolean rounded, ImageView destImageView) {
        RequestCreator request = createPicassoRequestForThumbnail(context, scene, size, rounded, true);
        request.into(destImageView);
    }

    public static void loadThumbnailOfSizeForSceneIntoRemoteViews(Context context, SoundScene scene, int size, boolean rounded, RemoteViews remoteView, int imageViewId, int[] widgetIds) {
        // No placeholder is requested here, so getTintColorForScene is not run when widget views
        // are updated.
        RequestCreator request = createPicassoRequestForThumbnail(context, scene, size, rounded, false);
        request.into(remoteView, imageViewId, widgetIds);
    }

    public static void loadThumbnailOfSizeForSceneIntoTarget(Context context, SoundScene scene, int size, boolean rounded, Target target) {
        RequestCreator request = createPicassoRequestForThumbnail(context, scene, size, rounded, true);
        request.into(target);
    }

    /**
     * Every failure, including a missing asset, returns null without logging, which lets
     * tryOpenAsset use it as an existence probe. The caller must close the stream.
     */
    public static InputStream openAsset(Context context, String path) {
        try {
            AssetManager manager = context.getAssets();
            InputStream input = manager.open(path);
            return input;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike openAsset, failures are logged; openFd also fails for assets stored compressed in the
     * package.
     */
    public static AssetFileDescriptor openAssetFd(Context context, String path) {
        try {
            AssetManager manager = context.getAssets();
            AssetFileDescriptor descriptor = manager.openFd(path);
            return descriptor;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open asset at path: " + path + "\n" + e.getMessage());
            return null;
        }
    }

    /**
     * Only single asset scenes have a bundled photo; the stream opens the first sound's ".jpg"
     * under "sounds/" and the caller must close it.
     */
    public static InputStream openAssetPhotoStream(Context context, SoundScene scene) {
        if (scene == null)
            return null;

        InputStream result = null;

        try {
            if (scene.getContentType() != SoundScene.TYPE_SINGLE)
                return null;

            if (!isAsset(context, scene))
                return null;

            SoundInfo info = scene.getSound(0);
            if (info == null)
                return null;

            String path = SoundInfoUtils.findAssetImagePath(context, info);
            if (path == null || path.length() <= 0)
                return null;

            result = SoundInfoUtils.openAsset(context, path);

        } catch (Exception e) {
            Log.e(TAG, "Failed to open asset photo: " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns an open WhiteNoiseData only for a valid WND sound, asset or disk; the caller owns it
     * and must close it. The type sniff uses its own stream, so a second stream is opened for
     * parsing.
     */
    public static WhiteNoiseData openSoundDataFile(Context context, SoundInfo sound) {
        try
        {
            int audio_type = getAudioType(context, sound);
            if(audio_type != 2) {
                Log.e(TAG, "Failed to open wnd file header: not a wnd file.");
                return null;
            }

            InputStream m_stream = createFileStream(context, sound);
            if(m_stream == null) {
                Log.e(TAG, "Failed to open wnd file header: failed to open stream.");
                return null;
            }

            WhiteNoiseData wnd_data = new WhiteNoiseData(context, m_stream);
            // An invalid file is closed here before null is returned, so no handle escapes on this
            // path.
            if(!wnd_data.isValid()) {
                Log.e(TAG, "Failed to open wnd file header: invalid data file.");
                wnd_data.close();
                return null;
            }

            return wnd_data;

        } catch (Exception e) {
            Log.e(TAG, "Failed to open wnd file header: " + e.getMessage());
        }

        return null;
    }

    public static void removeCachedImages(Context context, SoundInfo sound)
    {
        // Cached images are matched by file name, so wrapping the sound in a one-sound scene
        // removes the same entries as its scene would.
        removeCachedImages(context, new SoundScene(sound));
    }

    private static void saveGeneratedImage(Context context, Bitmap bitmap, String filename) {
        // Generated images go to the data directory, where findImageFile and
        // findGeneratedImageFile look first.
        String fullPath = Utils.getDataDirWithFile(context, filename + ".jpg");
        ImageUtils.saveBitmap(bitmap, fullPath, Bitmap.CompressFormat.JPEG);
    }
    
    private static void saveImage(Context context, Bitmap bitmap, String filename)
    {
        // Scene photos are cached as JPEG under the "photos" cache, matching
        // findGeneratedImageFile's fallback location.
        String fullPath = Utils.getCacheDirWithFile(context, "photos", filename + ".jpg" );
        ImageUtils.saveBitmap(bitmap, fullPath, Bitmap.CompressFormat.JPEG);
    }
    
    private static void saveThumbnail(Context context, Bitmap bitmap, String filename) {
        // Thumbnails are stored as PNG, which keeps the transparent area around rounded thumbnails
        // that JPEG would lose.
        String fullPath = Utils.getCacheDirWithFile(context, "thumbs", filename + ".png" );
        ImageUtils.saveBitmap(bitmap, fullPath, Bitmap.CompressFormat.PNG);
    }
    
    /**
     * Opens and immediately closes the asset only to learn whether it exists.
     */
    private static boolean tryOpenAsset(Context context, String filename) {
        try {
            InputStream input = openAsset(context, filename);
            if(input != null) {
                input.close();
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open asset: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Brings a sound's cached "version", "channels" and "stock" entries in line with its WND file
     * headers and isStockSound. Metadata that has none of these entries is left alone. With
     * folderPath the file is read from that folder; otherwise it is opened from the default
     * locations.
     */
    public static void verifySoundMeta(Context context, SoundInfo sound, String folderPath)
    {
        if(context == null || sound == null)
            return;
        
        // If we don't have a version, channels or stock entry for this sound yet, don't fix issues in meta
        NSDictionary info = sound.getDictionary();
        if(!info.containsKey("version") && !info.containsKey("channels") && !info.containsKey("stock"))
            return;

        WhiteNoiseData data = null;

        if(folderPath != null && folderPath.length() > 0) {
            String audioFile = findAudioFileInDirectory(folderPath, sound.getFilename());
            if(audioFile != null && audioFile.length() > 0) {
                InputStream m_data = null;
                try {
                    m_data = createFileStream(audioFile);
                    data = new WhiteNoiseData(context, m_data);
                } catch (Exception e) {
                    Utils.tryCloseHandle(m_data);
                }
            }
        } else {
            data = openSoundDataFile(context, sound);
        }

        if(data == null) {
            Log.w(TAG, "Failed to open data file for verification.");
            return;
        }

        // Both headers are read before the file is closed; the comparisons below need no open
        // file.
        WNDFileHeader fileHeader = data.getFileHeader();
        WNDSoundHeader soundHeader = data.getSound(sound.getSoundIndex());

        data.close();

        if(fileHeader == null || soundHeader == null)
            return;

        // Verify Version
        String uuid = DictionaryObject.getStringForKey( info, "uid", "" );

        int version = DictionaryObject.getIntForKey(info, "version", -1);
        // An absent version reads as -1, so it never matches a header; e.g. a stored 1 against a
        // header 2 is overwritten with 2.
        if(version != fileHeader.version) {
            // Either this sound is out of date, or the wnd file is wrong. Correct sound to match file.
            Log.w(TAG, String.format(Locale.US, "WARNING: Meta for %s has incorrect version (%d vs %d)", uuid, version, fileHeader.version));
            info.put("version", fileHeader.version);
        }
        
        // Verify Channels
        int channels = DictionaryObject.getIntForKey(info, "channels", -1);
        if(channels != soundHeader.channels) {
            Log.w(TAG, String.format(Locale.US, "WARNING: Meta for %s has incorrect channels (%d vs %d)", uuid, channels, soundHeader.channels));
            info.put("channels", soundHeader.channels);
        }

        // When "stock" is absent, hasStocks defaults to false, so a sound found stock through an
        // upgrade id, a stock scene or as an asset gets the flag written as true.
        boolean isStock = isStockSound(context, sound);
        boolean hasStocks = DictionaryObject.getBoolForKey(info, "stock", false);
        if(isStock != hasStocks) {
            Log.w(TAG, String.format(Locale.US, "WARNING: Meta for %s has incorrect stock flag (%b vs %b)", uuid, hasStocks, isStock));
            info.put("stock", isStock);
        }
    }
    
    public static void verifySoundSceneMeta(Context context, SoundScene scene, String folderPath) {
        if(context == null || scene == null)
            return;
        
        // Each sound is checked against its own file header in turn.
        for(int i = 0; i < scene.getSoundCount(); i++) {
            verifySoundMeta(context, scene.getSound(i), folderPath);
        }
    }

    /**
     * The new bitmap has the size of frameSize, and the cutFrame part of the source is drawn to
     * fill it. The gray fill shows only where the source does not cover cutFrame.
     */
    public static Bitmap createCutBitmap(Bitmap bitmap, Rect frameSize, Rect cutFrame, ColorFilter filter)
    {
        
        if(cutFrame == null || frameSize == null)
            return null;
        
        Bitmap b = Bitmap.createBitmap(frameSize.width(), frameSize.height(), Bitmap.Config.ARGB_8888);
        if(b == null)
            return null;

        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.GRAY);

        Paint paint = new Paint();

        if(filter != null)
            paint.setColorFilter(filter);

        // The cutFrame region is scaled into the whole output bitmap; because calculateCutFrame
        // keeps the output aspect ratio, the image is scaled without distortion. The source bitmap
        // is not recycled here.
        canvas.drawBitmap(bitmap, cutFrame, frameSize, paint);
        return b;
    }
    
    /**
     * Crops a bundled "sounds/<fileName>.jpg" to size around the focus point using three passes
     * over the same stream. Full bounds are read first, then bounds at the chosen sample size, and
     * the crop rectangle is computed in that subsampled space before the pixels are decoded.
     */
    public static Bitmap createResizedImageFromAsset(Context context, String fileName, ImageUtils.Size size, float focusX, float focusY, ColorFilter filter){
        try {
            System.gc();

            String assetName = "sounds/" + fileName + ".jpg";

            InputStream assetFile = openAsset(context, assetName);
            if(assetFile == null)
                return null;

            final BitmapFactory.Options o = new BitmapFactory.Options();

            o.inJustDecodeBounds = true;
            // inScaled is off so that density scaling does not change the reported bounds.
            o.inScaled = false;

            BitmapFactory.decodeStream(assetFile, null, o);
            assetFile.reset();

            // For example a 2048x3072 asset with a sample size of 2 decodes as 1024x1536, and the
            // crop is computed against those dimensions.
            o.inSampleSize = ImageUtils.calculateInSampleSize(o, size.width, size.height);

            //===================================
            //Decode bitmap with inSampleSize set
            BitmapFactory.decodeStream(assetFile, null, o);
            assetFile.reset();

            RectF bitmapSize = createBitmapRectF(o, 0);

            Rect cutRect = calculateCutFrame(bitmapSize, size, focusX, focusY);
            if(cutRect == null) {
                assetFile.close();
                return null;
            }

            // Only now are pixels decoded, with the same sample size as the bounds used for the
            // crop.
            o.inJustDecodeBounds = false;
            Bitmap src = BitmapFactory.decodeStream(assetFile, null, o);
            assetFile.reset();
            assetFile.close();

            Rect spec = new Rect(0,0, size.width, size.height );
            Bitmap cutThumb = createCutBitmap(src, spec, cutRect, filter);
            // The full decoded source is no longer needed once cut.
            ImageUtils.recycleBitmapIfNeeded(src);

            return cutThumb;

        } catch (Exception e) {
            Log.e(TAG, "Failed to load asset image: " + e.getMessage() );
            return null;
        }
    }

    /**
     * Returns a scene thumbnail, cached as "<filename>-<size>" with "-rounded" appended for
     * rounded ones, e.g. "rain-80-rounded". It tries the cached thumbnail, then the scene image,
     * then the generated photo, then a newly built scene picture, and each success is cached. The
     * bundled default thumbnail is the last resort and is not cached.
     */
    public static Bitmap getThumbnailForScene(Context context, SoundScene scene, int size, boolean rounded) {
        
        if(scene == null)
            return null;
        
        Bitmap result = null;
        
        String filename = scene.getFilename();
        if(size <= 0)
            size = THUMBNAIL_SIZE;
        
        String thumbName = filename + "-" + size;
        if (rounded) {
            thumbName += "-rounded";
        }
        
        String thumbPath = findThumbImageFile(context, thumbName);
        if(thumbPath != null) {
            // A cached thumbnail is returned at its stored size without resizing.
            result = BitmapFactory.decodeFile(thumbPath);
            return result;
        }
        
        float focusX = 0.5f, focusY = 0.5f;
        // Only single scenes carry a focus point from their sound; mixes crop from the center.
        if(scene.getContentType() == SoundScene.TYPE_SINGLE ) {
            List<SoundInfo> sounds = scene.getAllSounds();
            if(sounds.size() > 0) {
                SoundInfo sound = sounds.get(0);
                focusX = sound.getFocusX();
                focusY = sound.getFocusY();
            }
        }

        String imageFile = findImageForScene(context, scene);
        if(imageFile != null) {
            
            result = createThumbImageFromFile(context, imageFile, size, focusX, focusY, rounded);
            if(result != null) {
                saveThumbnail(context, result, thumbName);
                return result;
            }
        }

        ImageUtils.Size defaultSize = getPreferredPhotoSize(context);

        // Reuses a photo already generated at the density-preferred size, e.g. "rain-576w-1024h".
        String assetImportPhoto = findGeneratedImageFile(context, getPhotoCacheName(filename, defaultSize.width, defaultSize.height));
        if(assetImportPhoto != null) {

            result = createThumbImageFromFile(context, assetImportPhoto, size, focusX, focusY, rounded );
            if(result != null) {
                saveThumbnail(context, result, thumbName);
                return result;
            }
        }

        String assetDefaultPhoto = findGeneratedImageFile(context, getPhotoCacheName(filename, defaultSize.width, defaultSize.height));
        if(assetDefaultPhoto != null) {

            result = createThumbImageFromFile(context, assetDefaultPhoto, size, focusX, focusY, rounded );
            if(result != null) {
                saveThumbnail(context, result, thumbName);
                return result;
            }
        }

        // Builds the scene picture at size by size pixels; createThumbImageFromImage then recycles
        // it.
        Bitmap pic = getPictureForSceneWithSize(context, scene, size, size);
        if(pic != null) {
            result = createThumbImageFromImage(context, pic, size, focusX, focusY, rounded );
            if(result != null) {
                saveThumbnail(context, result, thumbName);
                return result;
            }
        }
        
        result = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
        return result;
    }
    
    /**
     * Deletes every file in the "photos" and "thumbs" caches whose name contains the scene's
     * filename or its non-empty legacy name. Matching is by substring, so "rain" also removes
     * entries such as "rain2-80". Generated images in the data directory are kept.
     */
    public static void removeCachedImages(Context context, final SoundScene scene)
    {
        if(context == null || scene == null)
            return;
        
        String photoPath = Utils.getCacheDirWithFile(context, "photos", null );
        String thumbPath = Utils.getCacheDirWithFile(context, "thumbs", null);

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {

                String soundFileName = scene.getFilename();
                String soundLegacyName = scene.getLegacyFilename();
                return filename.contains(soundFileName)
                        || (soundLegacyName != null && soundLegacyName.length() > 0 && filename.contains(soundLegacyName));
            }
        };

        File photoDir = new File(photoPath);
        // listFiles returns null when the directory does not exist, hence the null check before
        // iterating.
        File[] matches = photoDir.listFiles(filter);

        if(matches != null) {
            for(File file : matches) {
                boolean result = file.delete();

                Log.d(TAG, "Removing cached photo: " + file.getAbsolutePath() + " result: " + result);
            }
        }
        
        File thumbDir = new File(thumbPath);
        matches = thumbDir.listFiles(filter);
        
        if(matches != null) {
            for(File file : matches) {
                
                boolean result = file.delete();

                Log.d(TAG, "Removing cached thumbnail: " + file.getAbsolutePath() + " result: " + result);
                
            }
        }
    }

    /**
     * Returns the audio type read from the first bytes of the input stream
     * @param m_input The required InputStream object to use for determining the audio type
     * @return Returns the audio type constant specifying the audio format
     */
    public static int getAudioType(InputStream m_input ) {
        byte[] stuff = new byte[4];
        String result = "";
        if(m_input != null) {
            try
            {
                int bytes_read = m_input.read(stuff);
                if (bytes_read > 0)
                    result = new String(stuff).trim();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to read audio type from stream: " + e.getMessage());
            }
        }

        if(result.equalsIgnoreCase("riff"))
            return 1;
        else if (result.equalsIgnoreCase("caff"))
            return 0;
        else if (result.equalsIgnoreCase("wnd"))
            return 2;

        return 3;
    }

    /**
    * Returns true if the sound info is not available on the filesystem, false otherwise.  If the sound info is an asset, false is returned immediately.
    *
    * @param context The required Android Context object
    * @param info The required SoundInfo object
    * @return Returns true if this SoundInfo object is not available on the filesystem, false otherwise.
    */
    public static boolean isSoundMissing(Context context, SoundInfo info)
    {
        if(isAsset(context, info))
            return false;

        // Assets are never missing; other sounds are missing when neither data directory holds
        // their audio file.
        return !isAudioFileAvailable(context,info);
    }

    /**
     * Missing means no supported audio extension exists for the filename in this directory.
     */
    public static boolean isSoundMissingFromDirectory(String directory, SoundInfo info) {
        String audioFile = findAudioFileInDirectory(directory, info.getFilename());
        return (audioFile == null || audioFile.length() == 0);
    }
    
    public static boolean isStereoSound(Context context, SoundInfo info, String path) {
        try
        {
            // A positive cached "channels" value answers directly, e.g. 2 means stereo; 0 or
            // absent falls through to reading the file.
            int foundChannels = DictionaryObject.getIntForKey(info.getDictionary(), "channels", 0);

            if(foundChannels > 0)
                return foundChannels >= 2;

            // The sound info does not have a quick way to access channel count
            if(getAudioType(path) == 2) {
                // This is a WND file, lets open it and get the wnd information
                InputStream m_stream = createFileStream(path);
                if(m_stream == null)
                    return false;

                WhiteNoiseData wnd_data = new WhiteNoiseData(context, m_stream);
                if(wnd_data.isValid()) {

                    WNDSoundHeader soundHeader = wnd_data.getSound(info.getSoundIndex());
                    m_stream.close(); // Get rid of it
                    // The header's channel count is cached so later calls skip reading the file.
                    info.getDictionary().put("channels", soundHeader.channels);
                    return  soundHeader.channels>=2;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query channels for sound: " + e.getMessage());
        }

        return false;
    }

    /**
     * Attempts to create an InputStream for reading from the specified SoundInfo object
     * @param context The required Android Context object
     * @param info The required SoundInfo object
     * @return Returns an IntputStream object which can be used for reading audio data on success, null is returned otherwise.
     */
    public static InputStream createFileStream(Context context, SoundInfo info) {
        try {
            // Assets take priority over disk files, matching findAudioFile's order.
            if(isAsset(context, info)) {
                String assetPath = findAssetSoundPath(context, info);
                AssetManager manager = context.getAssets();
                return manager.open(assetPath);
            }

            String filePath = findAudioFileWithName(context, info.getFilename());
            return createFileStream(filePath);
        } catch (Exception e) {
            Log.logException(TAG, "Failed to open audio stream for: " + info.getLabel(), e);
            return null;
        }
    }

    /**
     * A single scene is a market scene only through its one sound, and one with zero or several
     * sounds never is. A mix is judged by its own dictionary.
     */
    public static boolean isMarketSound(SoundScene scene) {
        if (scene.getContentType() == SoundScene.TYPE_SINGLE) {
            if (scene.getAllSounds().size() == 1) {
                return isMarketSound(scene.getAllSounds().get(0));
            }

            return false;
        }

        return isMarketSound(scene.getDictionary());
    }

    public static boolean isMarketSound(SoundInfo info) {
        if (info == null)
            return false;

        return isMarketSound(info.getDictionary());
    }

    /**
     * Returns true if the sound can be edited on this device.
     * @param context The required android Context object
     * @param sound The required SoundInfo object that specifies the file
     * @return Returns true if the sound can be edited, false otherwise.
     */
    public static boolean canEdit(Context context, SoundInfo sound)
    {
        // Checks run in order: the file must exist on disk, and the sound must be neither stock
        // nor market. If a "deviceid" is stored it must match this device, ignoring case;
        // otherwise only recordings are editable.
        if(!isAudioFileAvailable(context, sound))
            return false;
        
        if(isStockSound(context, sound))
            return false;

        if (isMarketSound(sound))
            return false;
        
        String did = DictionaryObject.getStringForKey(sound.getDictionary(), "deviceid");
        if(did != null && did.length() > 0) {
            String currentDeviceId = Utils.getDeviceId(context);
            return currentDeviceId.equalsIgnoreCase(did);
        }

        // Reached only when no device id was stored, so a non-recording sound from an unknown
        // device stays read-only.
        return isRecording(context, sound);
    }

    /**
     * Returns true if the specified SoundInfo object is an asset
     * @param context The required Android Context
     * @param info The SoundInfo object
     * @return Returns true if the specified SoundInfo object is an asset
     */
    public static boolean isAsset(Context context, SoundInfo info)
    {
        // A sound is an asset when any supported extension exists under "sounds/" or "alarms/";
        // this performs the asset probes on each call.
        return findAssetSoundPath(context,info) != null;
    }
    
    /**
     * Returns true if the SoundInfo object is a recording, false otherwise.  If the SoundInfo object is an asset the method returns false automatically.
     * 
     * @param context The required Android Context object
     * @param sound A required SoundInfo object
     * @return Returns true if the SoundInfo object is a recording, false otherwise.
     */
    public static boolean isRecording(Context context, SoundInfo sound) {
        if(isAsset(context, sound))
            return false;
        
        // Any non-empty "recordingVersion" marks a recording; its value is not otherwise checked.
        String recordingData = sound.getStringForKey("recordingVersion");
        return recordingData != null && recordingData.length() > 0;
    }
    
    /**
     * Returns true if the sound info specified can be played.
     * 
     * @param context The required android Context object
     * @param sound The required SoundInfo object
     * @return Returns true if the SoundInfo object specified can be played, false otherwise.
     */
    public static boolean canPlay(Context context, SoundInfo sound)
    {
        if(isAsset(context, sound))
            return true;
        
        // A non-asset sound with no file on disk cannot play; otherwise the file's format and WND
        // version decide.
        String filePath = findAudioFileWithName(context, sound.getFilename());
        if(filePath == null || filePath.length() == 0) {
            return false;
        }

        return canPlay(context, filePath);
    }

    public static boolean isCorrupt(Context context, SoundInfo sound)
    {
        // No asset check: an asset-only sound has no disk path, and a null path is reported as not
        // corrupt.
        String filePath = findAudioFileWithName(context, sound.getFilename());
        return isCorrupt(context, filePath);
    }

    /**
     * Decodes a drawable resource subsampled toward size, then crops it around the focus point.
     * The first two decodes are bounds-only: one reads the full size and the other applies the
     * sample size.
     */
    public static Bitmap createResizedImage(Context context, int resId, ImageUtils.Size size, float focusX, float focusY) {
        System.gc();

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inScaled = false;
        
        // With inJustDecodeBounds set this returns null and only fills the options; src is
        // assigned for real below.
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId, o);
        
        o.inSampleSize = ImageUtils.calculateInSampleSize(o, size.width, size.height);

        //===================================
        //Decode bitmap with inSampleSize set
        BitmapFactory.decodeResource(context.getResources(), resId, o);
        o.inJustDecodeBounds = false;
            
        src = BitmapFactory.decodeResource(context.getResources(), resId, o);
        if(src == null)
            return null;
        
        // The crop is computed from the decoded bitmap's actual size, and the decoded source is
        // recycled afterwards.
        Bitmap cutThumb = createResizedImage(src, size, focusX, focusY, 0);
        ImageUtils.recycleBitmapIfNeeded(src);
        return cutThumb;
    }
    
    public static boolean isValidScene(Context context, SoundScene scene) {
        // A null folder makes sound validation search the default data and files directories.
        return isValidScene(context, scene, null);
    }
    
    public static int getAudioType(Context context, SoundInfo sound) {
        // A stream that cannot be opened is null, which getAudioType reports as type 3.
        InputStream m_input = createFileStream(context, sound);
        int type = getAudioType(m_input);
        Utils.tryCloseHandle(m_input);
        return type;
    }
    
    public static boolean isStockSound(Context context, SoundScene scene) {
        if(scene == null)
            return false;
        
        // Only a single-sound scene can be stock; mixes report false.
        if(scene.getContentType() == SoundScene.TYPE_SINGLE && scene.getAllSounds().size() == 1) {
            return isStockSound(context, scene.getAllSounds().get(0));
        }
        
        return false;
    }

    public static Bitmap getPictureForScene(Context context, SoundScene scene) {

        // The picture is built and cached at the density-preferred size with the default
        // destination size.
        ImageUtils.Size preferredSize = SoundInfoUtils.getPreferredPhotoSize(context);
        return getPictureForSceneWithSize(context, scene, preferredSize.width, preferredSize.height);
    }

    /**
     * Crops a photo file to size around the focus point while honoring its EXIF rotation. Bounds
     * are read at full size and again at the sample size, the crop is computed in the rotated
     * subsampled space, and the decoded pixels are rotated before being cut.
     */
    public static Bitmap createResizedImage(String path, ImageUtils.Size size, float focusX, float focusY){
        System.gc();

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inScaled = false;

        BitmapFactory.decodeFile(path, o);

        o.inSampleSize = ImageUtils.calculateInSampleSize(o, size.width, size.height);

        //===================================
        //Decode bitmap with inSampleSize set
        BitmapFactory.decodeFile(path, o);

        // Only the three pure rotations are applied; other EXIF values, including mirrored ones,
        // leave rotate at 0.
        int exifOrientation = ImageUtils.getOrientation(path);
        int rotate = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }

        // For example a 4000x3000 photo tagged ROTATE_90 with a sample size of 4 has bounds
        // 1000x750, which the rotation turns into a 750x1000 space for the crop.
        RectF bitmapSize = createBitmapRectF(o, rotate);

        Rect cutRect = calculateCutFrame(bitmapSize, size, focusX, focusY);
        if(cutRect == null)
            return null;

        o.inJustDecodeBounds = false;

        Bitmap src = BitmapFactory.decodeFile(path, o);
        if(src == null)
            return null;

        Rect frameSize = new Rect(0,0,size.width,size.height);
        // The crop rectangle was computed for the rotated dimensions, so the bitmap is rotated
        // before cutting.
        Bitmap cutThumb = createCutBitmap(ImageUtils.rotateBitmapIfNeeded(src, rotate), frameSize, cutRect);
        ImageUtils.recycleBitmapIfNeeded(src);

        return cutThumb;
    }

    /**
     * Finds the largest rectangle with cutSize's aspect ratio that fits the bitmap, centered on
     * the focus point as far as the bitmap edges allow. Invalid sizes return null, and a focus
     * outside 0..1 falls back to the center.
     */
    public static Rect calculateCutFrame(RectF bitmapSize, ImageUtils.Size cutSize, float focusX, float focusY) {

        int bitmapWidth = (int)bitmapSize.width();
        int bitmapHeight = (int)bitmapSize.height();

        if(bitmapWidth <= 0 || bitmapHeight <= 0 || cutSize == null || cutSize.width <= 0 || cutSize.height <= 0) {
            Log.e(TAG, "Failed to calculate image frame: invalid bitmap options or size parameters!");
            return null;
        }

        if(focusX > 1.0f || focusX < 0.0f)
            focusX = 0.5f;

        if(focusY > 1.0f || focusY < 0.0f)
            focusY = 0.5f;

        Rect cropFrame;
        int cutFocusX = Math.round(((float) bitmapWidth) * focusX);
        int cutFocusY = Math.round(((float) bitmapHeight) * focusY);

        // The smaller ratio makes the crop fit both dimensions: for a 1000x750 bitmap and a
        // 576x1024 cut, scale = min(1.736, 0.732) = 0.732, giving a 422x750 crop.
        float scale = Math.min(((float) bitmapWidth) / ((float) cutSize.width), ((float) bitmapHeight) / ((float) cutSize.height));
        cropFrame = new Rect(0, 0, Math.round(((float) cutSize.width) * scale), Math.round(((float) cutSize.height) * scale));

        int maxLeft = bitmapWidth - cropFrame.width();
        int maxTop = bitmapHeight - cropFrame.height();

        int left, top;
        int centerX = cropFrame.centerX();
        int centerY = cropFrame.centerY();

        // The offset places the crop's center on the focus point: with focus 0.5 the focus x is
        // 500 and the crop center 211, so left = 289.
        int offsetX = cutFocusX - centerX;
        int offsetY = cutFocusY - centerY;

        // Clamping keeps the crop inside the bitmap: maxLeft is 1000 - 422 = 578, so left 289
        // stands, while maxTop is 0, so top becomes 0 and the result is (289,0)-(711,750).
        if(offsetX < 0)
            left = 0;
        else if (offsetX > maxLeft)
            left = maxLeft;
        else
            left = offsetX;

        if(offsetY < 0)
            top = 0;
        else if(offsetY > maxTop)
            top = maxTop;
        else
            top = offsetY;

        cropFrame.offsetTo(left, top);

        // These final clamps trim a crop that rounding made one pixel larger than the bitmap,
        // where maxLeft or maxTop would be negative.
        if(cropFrame.left < 0) {
            cropFrame.left = 0;
        }

        if(cropFrame.top < 0) {
            cropFrame.top = 0;
        }

        if(cropFrame.right > bitmapWidth) {
            cropFrame.right = bitmapWidth;
        }

        if(cropFrame.bottom > bitmapHeight) {
            cropFrame.bottom = bitmapHeight;
        }

        return cropFrame;
    }
}
