/*
 * Plays ambient sound through one of two back ends, chosen by a flag. The first is a native engine
 * reached through static NativeAudio calls, each made under nativeLock. The second is a list of
 * Java AudioThread objects, one per sound. playSoundScene stops whatever is playing, then either
 * loads each scene sound into a numbered native stream slot and starts the engine, or builds and
 * starts one thread per sound. applySoundSettings later pushes per-sound parameters to the active
 * back end. Global fade, pitch, balance and volume are clamped, cached in fields and forwarded. A
 * Timer calls animate every 50 ms to advance the native engine, keep music volume in step and
 * notify listeners, while a media player handles streamed music and a SoundPool handles short
 * named effects.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleAudioPlayer;
import com.zenvira.whitenoise.common.media.SimpleMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener of every music player it creates, so that player's end, stop and error
 * callbacks all lead back into stopMusic.
 */
public class AudioEngine implements SimpleMediaPlayer.PlayerListener {

    /**
     * Callback for code that must advance on the engine's tick; each listener receives the same dt
     * value that animate was called with.
     */
    public interface AnimationListener {
        void onAnimate(float dt);
    }

    public static final String TAG = "AudioEngine";
    /**
     * Fallback rate used when the platform reports no output sample rate, or reports zero or less.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Sent to the native engine as its default and maximum buffer sizes every time
     * setNativeBufferSize runs.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final int MAX_BUFFER_SIZE = 8192;

    /**
     * When false, native scene playback does not start the animation timer; playMusic starts the
     * timer regardless of this flag.
     */
    private boolean mUseAnimations = true;
    /**
     * Selects the back end for nearly every method. The native engine is created only in
     * setUseNativeEngine(true), not in the constructor.
     */
    private boolean mUseNativeEngine = true;
    /**
     * Serialises every NativeAudio call, since animate runs on the timer thread while other
     * methods run on caller threads.
     */
    private final Object nativeLock = new Object();
    private Context mAppContext;
    private Timer mAnimateTimer;
    /**
     * Global fade level, kept between 0 and mMaxFadeFactor by setFadeFactor and copied into each
     * new AudioThread.
     */
    private float mFadeFactor;
    /**
     * Upper bound for the fade level, clamped to 0..1; lowering it does not rescale a fade that is
     * already set.
     */
    private float mMaxFadeFactor;
    private float mPitch;
    private float mBalance;
    private float mVolumeLeft;
    private float mVolumeRight;
    /**
     * Given to each AudioThread when it is created on the Java path, and sent as the native buffer
     * factor; setBufferFactor keeps it at least 1.
     */
    private int mBufferFactor;
    /**
     * Cap on how many sounds of a scene are tried; sounds past this index are ignored even if
     * earlier ones fail.
     */
    private int mMaxSounds;
    private ArrayList<AnimationListener> mAnimationListeners;
    /**
     * Threads of the current Java scene, in scene order; getCurrentTime and getDuration index this
     * list directly, and stop empties it.
     */
    private ArrayList<AudioThread> mAudioThreads;
    private SoundPool mSoundPool = null;
    /**
     * Maps an effect name to its SoundPool sample id, so each name is loaded only once.
     */
    private Map<String, Integer> mSoundEffects;
    /**
     * Read and replaced only inside the synchronized music methods; it is null whenever no music
     * is loaded.
     */
    private SimpleMediaPlayer mMusicPlayer;
    private AudioThread mSilenceThread;
    /**
     * Forwarded to the native engine only; Java threads never see it.
     */
    private boolean mMonoPlayback = false;
    /**
     * Taken from the app name resource and passed to every music player that is created.
     */
    private String mExoUserAgent;

    public AudioEngine(Context context) {

        // Keeps the application context, so the engine holds no reference to the shorter-lived
        // context passed in.
        mAppContext = context.getApplicationContext();
        mMaxFadeFactor = 1.0f;
        mFadeFactor = 1.0f;
        mPitch = 0.0f;
        mBalance = 0.0f;
        mVolumeLeft = 1.0f;
        mVolumeRight = 1.0f;
        // Defaults: a buffer factor of 2 and at most five scene sounds per playback.
        mBufferFactor = 2;
        mMaxSounds = 5;
        mAnimationListeners = new ArrayList<AnimationListener>();
        mAudioThreads = new ArrayList<AudioThread>();
        mSoundEffects = new HashMap<String, Integer>();

        // Effects play with media usage and the music content type, and at most ten effect streams
        // can sound at once.
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributes.USAGE_MEDIA);

        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(10);
        soundPoolBuilder.setAudioAttributes(builder.build());
        mSoundPool = soundPoolBuilder.build();

        mExoUserAgent = mAppContext.getString(R.string.app_name);
    }

    /**
     * Every music player created here reports back to this engine, through onPlayEnded,
     * onPlayStopped and onPlayException.
     */
    private SimpleMediaPlayer createPlayer(String userAgent) {
        SimpleAudioPlayer player = SimpleAudioPlayer.newPlayer(mAppContext, userAgent);
        player.setListener(this);
        return player;
    }

    /**
     * Returns the platform's output frames per buffer. It returns 0 when the audio service is
     * missing or the property cannot be parsed, and that 0 is passed on to the native engine
     * unchanged.
     */
    private int getNativeOutputFrames() {
        int sizePerBuffer = 0;
        try {
            AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // getProperty can return null; parseInt then throws, and the catch leaves the
                // value at 0.
                String text = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                sizePerBuffer = Integer.parseInt(text);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query native output frames per buffer: " + e.getMessage());
        }
        return sizePerBuffer;
    }

    /**
     * Same query as above for the output sample rate, except that any failure, a missing service
     * or a non-positive value all fall back to 44100.
     */
    private int getNativeSampleRate() {
        int sampleRate = DEFAULT_SAMPLE_RATE;
        try {
            AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                String text = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                sampleRate = Integer.parseInt(text);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query native sample rate: " + e.getMessage());
        }
        // A parsed value such as 0 is replaced here, so callers always get a positive rate.
        if (sampleRate <= 0) {
            sampleRate = DEFAULT_SAMPLE_RATE;
        }
        return sampleRate;
    }

    /**
     * Finds where the sound's bytes are and registers them with the native engine: as a scene
     * stream through addSound, or as an effect in slot streamIndex through loadEffect. Any failure
     * in the lookup, the file open or the native load is logged and returns false, so callers can
     * skip that sound.
     */
    private boolean loadSoundInfo(SoundInfo info, int streamIndex, boolean isEffect) {
        String path = "";
        long offset = 0;
        long length = 0;

        // Asset sounds are read directly from the APK at the asset's offset
        if (SoundInfoUtils.isAsset(mAppContext, info)) {
            try {
                String assetPath = SoundInfoUtils.findAssetSoundPath(mAppContext, info);
                if (assetPath != null && assetPath.length() > 0) {
                    AssetManager manager = mAppContext.getAssets();
                    // For an asset, the native side reads the APK file itself, so only the start
                    // offset and length are kept and the descriptor is closed. openFd throws for
                    // compressed assets, which ends in the catch and a false result.
                    AssetFileDescriptor afd = manager.openFd(assetPath);
                    path = Utils.getAPKPath(mAppContext);
                    offset = afd.getStartOffset();
                    length = afd.getLength();
                    afd.close();
                } else {
                    Log.e(TAG, "Failed to read file from assets: " + info.getFilename());
                    return false;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to open sound: " + e.getMessage());
                return false;
            }
        } else {
            // Look up the file by name.
            path = SoundInfoUtils.findAudioFileWithName(mAppContext, info.getFilename());
        }

        // A null or empty path from either branch ends here with false.
        if (path != null && path.length() > 0) {
            synchronized (nativeLock) {
                boolean loaded = false;

                if (isEffect) {
                    loaded = NativeAudio.loadEffect(path, info.getSoundIndex(), streamIndex, offset, length);
                    if (!loaded) {
                        Log.e(TAG, "Failed to load effect at path: " + path);
                        return false;
                    }

                } else {
                    // Scene sounds are registered by UUID and sound index; the fourth argument is
                    // always -1 on this path.
                    loaded = NativeAudio.addSound(path, info.getUUID(), info.getSoundIndex(), -1, offset, length);
                    if (!loaded) {
                        Log.e(TAG, "Failed to load sound at path: " + path);
                        return false;
                    }
                }
            }
            return true;

        } else {
            Log.e(TAG, "Failed to find path for file: " + info.getFilename());
            return false;
        }
    }

    // use java audio threads
    private int playSoundSceneJava(SoundScene scene, boolean useMaxVolume) {

        // Builds one AudioThread per scene sound, up to mMaxSounds, and gives each the cached
        // fade. Unless useMaxVolume is set, it also applies the cached pitch and stereo volume.
        // With useMaxVolume both channels are set to full and pitch is left at the thread's own
        // value. A thread that cannot be created is logged and skipped, so the result counts only
        // the threads that were built.
        int soundsPlayed = 0;

        List<SoundInfo> playSounds = scene.getAllSounds();
        int maxSounds = playSounds.size();
        if (maxSounds > mMaxSounds) {
            maxSounds = mMaxSounds;
        }

        for (int i = 0; i < maxSounds; i++) {
            SoundInfo info = playSounds.get(i);
            try {
                AudioThread thread = SoundInfoUtils.createAudioThread(mAppContext, info, mBufferFactor);
                thread.setFadeFactor(mFadeFactor);
                if (!useMaxVolume) {
                    thread.setPitch(mPitch);
                    thread.setStereoVolume(mVolumeLeft, mVolumeRight);
                } else {
                    thread.setStereoVolume(1.0f, 1.0f);
                }
                mAudioThreads.add(thread);
                soundsPlayed++;

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        // Threads start only after all of them are built; a start failure is logged, but that
        // sound is still counted in the result.
        for (int i = 0; i < mAudioThreads.size(); i++) {
            try {
                mAudioThreads.get(i).start();
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to start thread: " + e.getMessage());
            }
        }

        return soundsPlayed;
    }

    // use native sound engine
    private int playSoundSceneNative(SoundScene scene) {

        // Loads the playable scene sounds into consecutive native stream slots starting at 0, then
        // starts the engine.
        int soundsPlayed = 0;

        List<SoundInfo> playSounds = scene.getAllSounds();
        int maxSounds = playSounds.size();
        if (maxSounds > mMaxSounds) {
            maxSounds = mMaxSounds;
        }

        int soundIndex = 0;
        for (int i = 0; i < maxSounds; i++) {
            SoundInfo info = playSounds.get(i);

            // Unplayable sounds use no slot but still count toward mMaxSounds. Example: with a cap
            // of 5 and the second sound unplayable, sounds 1, 3, 4 and 5 load into slots 0 to 3.
            if (!SoundInfoUtils.canPlay(mAppContext, info)) {
                continue;
            }

            if (loadSoundInfo(info, soundIndex, false)) {
                // The slot is recorded on the SoundInfo so that applySoundSettings can reach the
                // same native stream later.
                info.setStreamIndex(soundIndex);
                soundIndex++;
                soundsPlayed++;
            }
        }

        if (shouldUseAnimations()) {
            startAnimationTimer();
        }

        // Each sound's parameters are sent to its slot before the engine is started.
        applySoundSettings(scene);

        synchronized (nativeLock) {
            // If the engine does not start, the result is 0, even though the streams stay loaded
            // and the timer stays running.
            if (!NativeAudio.play()) {
                return 0;
            }
        }

        return soundsPlayed;
    }

    /**
     * Releases the player and drops the reference; stopMusic calls this after stopping playback.
     */
    private synchronized void releaseMusicPlayer() {
        if (!isMusicAvailable())
            return;

        if (mMusicPlayer != null) {
            Log.d(TAG, "Releasing music player.");
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    /**
     * Sends the device buffer size and sample rate, the fixed default and maximum buffer sizes,
     * and the given factor to the native engine in one locked block.
     */
    private void setNativeBufferSize(int buffer) {

        int sizePerBuffer = getNativeOutputFrames();
        int sampleRate = getNativeSampleRate();

        synchronized (nativeLock) {
            NativeAudio.setNativeOutputFrames(sizePerBuffer);
            NativeAudio.setNativeSampleRate(sampleRate);
            NativeAudio.setDefaultBufferSize(DEFAULT_BUFFER_SIZE);
            NativeAudio.setMaxBufferSize(MAX_BUFFER_SIZE);
            NativeAudio.setBufferFactor(buffer);
        }
    }

    private void setNativeThreadedPlayback(int threaded) {

        synchronized (nativeLock) {
            NativeAudio.setThreadedPlayback(threaded);
        }
    }

    /**
     * Duplicate listeners are ignored, and after destroy has set the list to null every add is
     * ignored.
     */
    public void addAnimationListener(AnimationListener listener) {
        if (mAnimationListeners != null && !mAnimationListeners.contains(listener)) {
            mAnimationListeners.add(listener);
        }
    }

    /**
     * Runs on the timer thread and can also be called directly. It advances the native engine by
     * dt, sets music volume to the native scaled volume, then notifies listeners in the order they
     * were added.
     */
    public void animate(float dt) {

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.animate(dt);
            }
        }

        if (isMusicPlaying()) {
            // Without the native engine, getScaledVolume returns 0, so this sets the music volume
            // to 0 on every tick.
            float musicVolume = getScaledVolume();
            mMusicPlayer.setVolume(musicVolume);
        }

        if (mAnimationListeners != null) {
            for (int i = 0; i < mAnimationListeners.size(); i++) {
                AnimationListener listener = mAnimationListeners.get(i);
                if (listener != null) {
                    listener.onAnimate(dt);
                }
            }
        }
    }

    /**
     * On the Java path, each sound is matched to a thread by case-insensitive UUID and only the
     * first match is updated; sounds with no thread are ignored. On the native path, each sound
     * goes to the slot stored in its stream index, so this relies on a previous native load having
     * set those indices.
     */
    public void applySoundSettings(SoundScene scene) {
        List<SoundInfo> sounds = scene.getAllSounds();
        for (int i = 0; i < sounds.size(); i++) {
            SoundInfo info = sounds.get(i);

            if (!shouldUseNativeEngine()) {
                for (int j = 0; j < mAudioThreads.size(); j++) {
                    AudioThread thread = mAudioThreads.get(j);
                    if (thread.getThreadId().equalsIgnoreCase(info.getUUID())) {
                        thread.updateSoundSettings(info);
                        break;
                    }
                }
            } else {

                float volume = info.getVolume();
                float pitch = info.getPitch();
                float x = info.getXPos();
                float y = info.getYPos();
                float radius = info.getRadius();
                float speed = info.getSpeed();
                int mode = info.getMode();

                synchronized (nativeLock) {
                    NativeAudio.applySoundParams(info.getStreamIndex(), volume, pitch, x, y, speed, radius, mode);
                }
            }
        }
    }

    /**
     * Stops music and the timer before shutting down the native engine, then drops the listener
     * list. Every loaded effect is unloaded before the pool is released. Afterwards the listener
     * methods do nothing and the pool is null, so effects cannot be loaded or played.
     */
    public void destroy() {

        stopMusic();
        stopAnimationTimer();

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.shutdown();
            }
        }

        if (mAnimationListeners != null) {
            mAnimationListeners.clear();
            mAnimationListeners = null;
        }

        if (mSoundPool != null) {

            // Removes each entry through the iterator as it is unloaded, which leaves the map
            // empty.
            Iterator it = mSoundEffects.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Integer id = (Integer) pair.getValue();
                mSoundPool.unload(id);
                it.remove();
            }
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public float getBalance() {
        return mBalance;
    }

    public int getBufferFactor() {
        return mBufferFactor;
    }

    /**
     * This and the other cross-fade and position getters read from the native engine; the Java
     * path returns fixed zeros.
     */
    public float getCrossFadeFactor() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getCrossFadeFactor();
            }
        }
        return 0f;
    }

    /**
     * The native engine reads by stream index. On the Java path the index is a position in
     * mAudioThreads, and an index out of range gives 0.
     */
    public double getCurrentTime(int soundIndex) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getCurrentTime(soundIndex);
            }
        } else {
            if (soundIndex < mAudioThreads.size() && soundIndex >= 0) {
                return mAudioThreads.get(soundIndex).getCurrentTime();
            }
        }
        return 0;
    }

    public float getCurrentX(int streamIndex) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getStreamCurrentX(streamIndex);
            }
        }
        return 0.0f;
    }

    public float getCurrentY(int streamIndex) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getStreamCurrentY(streamIndex);
            }
        }
        return 0.0f;
    }

    /**
     * Uses the same indexing rules as getCurrentTime.
     */
    public double getDuration(int soundIndex) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getDuration(soundIndex);
            }
        } else {
            if (soundIndex < mAudioThreads.size() && soundIndex >= 0) {
                return mAudioThreads.get(soundIndex).getDuration();
            }
        }
        return 0;
    }

    /**
     * The Java fallback logs and returns 0.1, and playSoundEffect then uses that as the SoundPool
     * volume.
     */
    public float getEffectVolume() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getEffectVolume();
            }
        }
        Log.e(TAG, "No java implementation for getEffectVolume()");
        return 0.1f;
    }

    /**
     * On the native path the value comes from the engine, where animate and fades may have moved
     * it away from mFadeFactor.
     */
    public float getFadeFactor() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getFadeFactor();
            }
        }
        return mFadeFactor;
    }

    public float getMaxFadeFactor() {
        return mMaxFadeFactor;
    }

    /**
     * Returns -2 when no player exists; any other value comes from the player.
     */
    public synchronized int getMusicPlayerState() {
        if (mMusicPlayer != null) {
            return mMusicPlayer.getPlayerState();
        }
        return -2;
    }

    public float getPitch() {
        return mPitch;
    }

    /**
     * Works on the native path only; animate and playMusic use this value to set the music volume.
     */
    public float getScaledVolume() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getScaledVolume();
            }
        }
        Log.e(TAG, "No java implementation for getScaledVolume(). Supported on native only");
        return 0.0f;
    }

    public float getTargetCrossFade() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getTargetCrossFade();
            }
        }
        return 0.0f;
    }

    public float getTargetFadeFactor() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getTargetFadeFactor();
            }
        }
        Log.e(TAG, "No java implementation for getTargetVolume(). Supported on native only");
        return 0.0f;
    }

    public float getVolume() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.getVolume();
            }
        }
        Log.e(TAG, "No java implementation for getVolume(). Use getVolumeLeft() and getVolumeRight()");
        return 0.0f;
    }

    public float getVolumeLeft() {
        return mVolumeLeft;
    }

    public float getVolumeRight() {
        return mVolumeRight;
    }

    /**
     * True from the moment a timer exists, even before its task has run.
     */
    public boolean isAnimating() {
        return (mAnimateTimer != null);
    }

    public boolean isEffectPlaying(int streamIndex) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.isEffectPlaying(streamIndex);
            }
        }
        return false;
    }

    public boolean isMonoPlayback() {
        return mMonoPlayback;
    }

    /**
     * Always returns true, so the music guards in this class never return early.
     */
    public boolean isMusicAvailable() {
        return true;
    }

    /**
     * Synchronized with the other music methods, so the player cannot be released between the null
     * check and isPlaying.
     */
    public synchronized boolean isMusicPlaying() {
        if (!isMusicAvailable())
            return false;

        if (mMusicPlayer != null) {
            return mMusicPlayer.isPlaying();
        }
        return false;
    }

    /**
     * On the Java path, the scene counts as playing while any thread reports input.
     */
    public boolean isPlaying() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                return NativeAudio.isPlaying();
            }
        } else {
            for (int i = 0; i < mAudioThreads.size(); i++) {
                AudioThread t = mAudioThreads.get(i);
                if (t.hasInput()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A second load under an existing name is skipped, so the first descriptor wins. SoundPool
     * loads in the background, so the stored id may not be playable until loading completes.
     */
    public void loadSoundEffect(String name, AssetFileDescriptor descriptor) {
        if (!mSoundEffects.containsKey(name)) {
            Log.d(TAG, "Loading sound effect with name: " + name);
            int id = mSoundPool.load(descriptor, 1);
            mSoundEffects.put(name, id);

        } else {
            Log.d(TAG, "Sound effect already loaded for name: " + name);
        }
    }

    @Override
    public void onPlayBuffering(SimpleMediaPlayer player) {
        // not used
    }

    /**
     * This callback, the stop callback and the error callback all go through stopMusic, which
     * releases the player and cancels the animation timer.
     */
    @Override
    public void onPlayEnded(SimpleMediaPlayer player) {
        Log.d(TAG, "Music player has ended.");
        stopMusic();
    }

    @Override
    public void onPlayException(SimpleMediaPlayer player, Exception e) {
        Log.e(TAG, "Music Player failed: " + e.getMessage());
        stopMusic();
    }

    @Override
    public void onPlayStarted(SimpleMediaPlayer player) {
        Log.d(TAG, "Music track started.");
    }

    @Override
    public void onPlayStopped(SimpleMediaPlayer player) {
        Log.d(TAG, "Music player has stopped.");
        stopMusic();
    }

    /**
     * Works only with the native engine. Each call reloads the effect into slot streamIndex, then
     * sets its parameters and plays it under one lock. On the Java path nothing happens.
     */
    public void playEffectInfo(SoundInfo info, int streamIndex) {
        if (shouldUseNativeEngine()) {
            boolean loaded = loadSoundInfo(info, streamIndex, true);
            if (!loaded) {
                Log.e(TAG, "Failed to load sound effect: " + info.getFilename());
                return;
            }

            synchronized (nativeLock) {
                NativeAudio.applyEffectParams(streamIndex, info.getVolume(), info.getPitch(), info.getXPos(), info.getYPos(), info.getSpeed(), info.getRadius());
                NativeAudio.playEffect(streamIndex);
            }
        }
    }

    /**
     * Replaces any current music, stopping and releasing the old player first. After a successful
     * prepare, the volume is set from the native scaled volume before play, and the animation
     * timer is started so animate keeps the volume in step. If prepare fails, the new player is
     * released at once.
     */
    public synchronized boolean playMusic(String URI) {

        if (!isMusicAvailable())
            return false;

        stopMusic();

        Log.d(TAG, "Creating music player for URI: " + URI);

        mMusicPlayer = createPlayer(mExoUserAgent);
        boolean completed = mMusicPlayer.prepare(URI, -1);
        if (completed) {
            Log.d(TAG, "Music Player is prepared.");
            mMusicPlayer.setVolume(getScaledVolume());
            mMusicPlayer.play();
            startAnimationTimer();

        } else {
            Log.e(TAG, "Failed to prepare Music player.");
            stopMusic();
        }
        return true;
    }

    public void playSilence() {
        // not used
    }

    /**
     * Plays the effect once at the engine's effect volume on both channels, with priority 1, no
     * loop and normal rate; names that are not loaded are logged and ignored.
     */
    public void playSoundEffect(String name) {
        if (mSoundEffects.containsKey(name)) {
            Log.d(TAG, "Playing effect with name: " + name);
            int id = mSoundEffects.get(name);
            float volume = getEffectVolume();
            mSoundPool.play(id, volume, volume, 1, 0, (float) 1.0);

        } else {
            Log.d(TAG, "Attempted to play effect that is not loaded: " + name);
        }
    }

    /**
     * Wraps a single sound in a scene so that it goes through the same stop-then-play path.
     */
    public void playSoundInfo(SoundInfo info, boolean useMaxVolume) {
        SoundScene scene = new SoundScene(info);
        playSoundScene(scene, useMaxVolume);
    }

    /**
     * Always stops current playback first. On the native path this also cancels the animation
     * timer, which the native load may then start again.
     */
    public int playSoundScene(SoundScene scene, boolean useMaxVolume) {

        // stop current playback if any
        stop();

        stopSilence();

        if (shouldUseNativeEngine()) {
            return playSoundSceneNative(scene);
        }

        return playSoundSceneJava(scene, useMaxVolume);
    }

    public void removeAnimationListener(AnimationListener listener) {
        if (mAnimationListeners != null) {
            mAnimationListeners.remove(listener);
        }
    }

    /**
     * Clamped to -1..1, so 1.5 becomes 1. The value is cached on both paths, but only the native
     * engine receives it.
     */
    public void setBalance(float balance) {
        if (balance > 1.0f) {
            balance = 1.0f;
        }

        if (balance < -1.0f) {
            balance = -1.0f;
        }

        mBalance = balance;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setBalance(mBalance);
            }
        }
    }

    /**
     * A value of 0 or less becomes 1. On the native path this re-queries the device and resends
     * every buffer setting; on the Java path it applies to threads built for the next scene.
     */
    public void setBufferFactor(int bufferFactor) {
        if (bufferFactor <= 0) {
            bufferFactor = 1;
        }
        mBufferFactor = bufferFactor;

        if (shouldUseNativeEngine()) {
            // setNativeBufferSize takes nativeLock again; Java monitors are reentrant, so this
            // nesting does not block.
            synchronized (nativeLock) {
                setNativeBufferSize(mBufferFactor);
            }
        }
    }

    public void setDecodeCaching(boolean caching) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setDecodeCaching(caching);
            }
        }
    }

    /**
     * Clamped to 0..1 and sent to the native engine only; nothing is cached, so on the Java path
     * the value is dropped.
     */
    public void setEffectVolume(float volume) {
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        if (volume > 1.0f) {
            volume = 1.0f;
        }
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setEffectVolume(volume);
            }
        }
    }

    /**
     * Clamped to the range 0..mMaxFadeFactor; with a maximum of 0.8, a request of 1.0 stores 0.8.
     * The value goes either to the native engine or to every running thread.
     */
    public void setFadeFactor(float volume) {

        if (volume < 0.0f) {
            volume = 0.0f;
        }
        if (volume > mMaxFadeFactor) {
            volume = mMaxFadeFactor;
        }

        mFadeFactor = volume;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setFadeFactor(mFadeFactor);
            }
        } else {
            for (int i = 0; i < mAudioThreads.size(); i++) {
                AudioThread t = mAudioThreads.get(i);
                t.setFadeFactor(volume);
            }
        }
    }

    /**
     * Clamped to 0..1. It only limits later setFadeFactor calls; the current fade is not clamped
     * again.
     */
    public void setMaxFadeFactor(float volume) {
        if (volume > 1.0f) {
            volume = 1.0f;
        }
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        mMaxFadeFactor = volume;
    }

    /**
     * Values below 1 become 1, so a scene always tries at least its first sound.
     */
    public void setMaxSounds(int maxSounds) {
        if (maxSounds < 1) {
            maxSounds = 1;
        }
        mMaxSounds = maxSounds;
    }

    public void setMonoPlayback(boolean monoPlayback) {
        mMonoPlayback = monoPlayback;
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setMonoPlayback(mMonoPlayback);
            }
        }
    }

    /**
     * Clamped to -1..1 and cached; new Java threads also get this pitch unless they are played at
     * full volume.
     */
    public void setPitch(float pitch) {

        if (pitch > 1.0f) {
            pitch = 1.0f;
        }

        if (pitch < -1.0f) {
            pitch = -1.0f;
        }

        mPitch = pitch;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setPitch(mPitch);
            }

        } else {

            for (int i = 0; i < mAudioThreads.size(); i++) {
                AudioThread t = mAudioThreads.get(i);
                t.setPitch(pitch);
            }
        }
    }

    /**
     * Each channel is clamped to 0..1 and cached. Only Java threads receive the values; the native
     * engine gets its volume through setVolume.
     */
    public void setStereoVolume(float left, float right) {

        if (left < 0.0f) {
            left = 0.0f;
        }
        if (left > 1.0f) {
            left = 1.0f;
        }
        if (right < 0.0f) {
            right = 0.0f;
        }
        if (right > 1.0f) {
            right = 1.0f;
        }

        mVolumeLeft = left;
        mVolumeRight = right;

        if (!shouldUseNativeEngine()) {
            for (int i = 0; i < mAudioThreads.size(); i++) {
                AudioThread t = mAudioThreads.get(i);
                t.setStereoVolume(mVolumeLeft, mVolumeRight);
            }
        }
    }

    /**
     * On the native path, both levels are clamped to 0..1, the start level is also clamped to
     * mMaxFadeFactor, and a duration of 0 or less becomes 1. A cross-fade sets the cross-fade
     * target and passes the start level and step to the native engine. Otherwise the stored fade
     * is set to the target before the native fade is set up. The Java path has no ramp and applies
     * currentVolume at once.
     */
    public void setTargetFadeFactor(float currentVolume, float targetVolume, float duration, boolean crossFade) {

        if (shouldUseNativeEngine()) {

            if (currentVolume > 1.0f) {
                currentVolume = 1.0f;
            }
            if (currentVolume < 0.0f) {
                currentVolume = 0.0f;
            }

            if (targetVolume > 1.0f) {
                targetVolume = 1.0f;
            }
            if (targetVolume < 0.0f) {
                targetVolume = 0.0f;
            }

            if (currentVolume > mMaxFadeFactor) {
                currentVolume = mMaxFadeFactor;
            }

            if (duration <= 0.0f) {
                duration = 1.0f;
            }

            // time step passed to animate()
            float timeIncrement = 0.033333335f;
            // The step per animate call is the tick fraction of the duration times the distance.
            // Example: 0.2 to 0.8 over 2 gives (0.033333335 / 2) * 0.6 ≈ 0.01.
            float timeFactor = timeIncrement / duration;
            float deltaFadeFactor = Math.abs(targetVolume - currentVolume);
            float fadeFactor = timeFactor * deltaFadeFactor;

            if (crossFade) {
                synchronized (nativeLock) {
                    NativeAudio.setCrossFadeFactor(targetVolume);
                    NativeAudio.setTargetCrossFade(currentVolume, fadeFactor);
                }
            } else {
                // setFadeFactor clamps the target to mMaxFadeFactor and stores it before the
                // native ramp is set up.
                setFadeFactor(targetVolume);

                synchronized (nativeLock) {
                    NativeAudio.setTargetFadeFactor(currentVolume, fadeFactor);
                }
            }
        } else {
            // just set the fade factor
            setFadeFactor(currentVolume);
        }
    }

    public void setThreadedPlayback(int threaded) {
        if (shouldUseNativeEngine()) {
            setNativeThreadedPlayback(threaded);
        }
    }

    public void setUseAnimations(boolean animate) {
        mUseAnimations = animate;
    }

    /**
     * Switching back end neither stops nor moves current playback; each call with true creates the
     * native engine again.
     */
    public synchronized void setUseNativeEngine(boolean useNative) {

        mUseNativeEngine = useNative;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                Log.d(TAG, "Attempting to use native audio.");
                NativeAudio.createEngine();
            }
        }
    }

    /**
     * Sets both channels to one clamped value. The native engine receives it directly; Java
     * threads receive it through setStereoVolume, which clamps again.
     */
    public void setVolume(float volume) {
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        if (volume > 1.0f) {
            volume = 1.0f;
        }

        mVolumeLeft = volume;
        mVolumeRight = volume;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setVolume(volume);
            }
        } else {
            setStereoVolume(mVolumeLeft, mVolumeRight);
        }
    }

    public boolean shouldUseAnimations() {
        return mUseAnimations;
    }

    public boolean shouldUseNativeEngine() {
        return mUseNativeEngine;
    }

    /**
     * Cancels any previous timer first, so at most one runs. Ticks start at once and repeat every
     * 50 ms on the Timer's own thread.
     */
    public void startAnimationTimer() {

        stopAnimationTimer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Update animations
                float dt = 0.033333335f;
                // The step is fixed and does not measure the real time between ticks.
                animate(dt);
            }
        };

        mAnimateTimer = new Timer();
        mAnimateTimer.scheduleAtFixedRate(task, 0, 50);
    }

    /**
     * The native path cancels the timer and stops the engine. The Java path asks each thread to
     * quit and then forgets all of them, including any whose quit threw. Music is stopped in both
     * cases.
     */
    public void stop() {
        if (shouldUseNativeEngine()) {

            stopAnimationTimer();

            synchronized (nativeLock) {
                NativeAudio.stop();
            }
        } else {

            for (int i = 0; i < mAudioThreads.size(); i++) {
                AudioThread t = mAudioThreads.get(i);
                try {
                    t.quit();
                } catch (Exception e) {
                    Log.e(TAG, "Exception on thread quit: " + e.getMessage());
                }
            }
            mAudioThreads.clear();
        }

        if (isMusicPlaying()) {
            stopMusic();
        }
    }

    /**
     * Does nothing when no timer exists; a cancelled timer is set to null, so isAnimating becomes
     * false.
     */
    public void stopAnimationTimer() {
        try {
            if (mAnimateTimer != null) {
                mAnimateTimer.cancel();
                mAnimateTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop animation timer: " + e.getMessage());
        }
    }

    /**
     * Stops native effects only; effects started on the SoundPool by playSoundEffect are not
     * touched.
     */
    public void stopEffects() {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.stopEffects();
            }
        }
    }

    /**
     * Stops the player only if it reports playing, then releases it. The animation timer is
     * cancelled even when there is no player, which also stops the native animation ticks.
     */
    public synchronized void stopMusic() {

        if (!isMusicAvailable())
            return;

        if (mMusicPlayer != null) {
            Log.d(TAG, "Stopping music player.");
            if (mMusicPlayer.isPlaying()) {
                mMusicPlayer.stop();
            }
            releaseMusicPlayer();
        }
        stopAnimationTimer();
    }

    public void stopSilence() {
        // not used
    }
}
