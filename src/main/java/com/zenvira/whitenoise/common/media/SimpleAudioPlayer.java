/*
 * Wraps one ExoPlayer behind the SimpleMediaPlayer calls. prepare builds a progressive source from
 * a URI or path, optionally looped, and hands it to the player; play, pause, seekTo and stop then
 * drive it. The player's state callbacks come back here and are forwarded to a single
 * PlayerListener. Volume and speed are clamped and cached, so their getters answer even without a
 * live player. The source is kept after stop so play can prepare it again from IDLE, and a seek
 * asked for while not playing waits for the next play.
 */
package com.zenvira.whitenoise.common.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.zenvira.library.Log;

public class SimpleAudioPlayer implements SimpleMediaPlayer, Player.Listener {

    public static final String TAG = "SimpleAudioPlayer";
    private final Context mContext;
    /**
     * Passed to Util.getUserAgent as the application-name part of the HTTP user agent.
     */
    private String mUserAgent = "";
    /**
     * Last URI parsed by prepareMediaSource; cleared only by releaseDataSource.
     */
    private Uri mSourceUri;
    /**
     * Never set back to null after release; mReleased marks a released player instead, and
     * isInitialized checks it.
     */
    protected ExoPlayer mPlayer;
    private MediaSource mAudioSource;
    private SimpleMediaPlayer.PlayerListener mListener;
    /**
     * Set on the first ENDED report and cleared on IDLE, so the end of playback is handled once.
     */
    private boolean mStateEnded = false;
    /**
     * True only after pause() stopped a playing player; play and stop clear it.
     */
    private boolean mPaused = false;
    private boolean mReleased = false;
    /**
     * Position in milliseconds to seek to on the next play; -1 when no seek is waiting.
     */
    private long mPendingSeek = -1;
    /**
     * Volume and speed as last clamped by their setters, returned by the getters when there is no
     * live player.
     */
    private float mVolume = 1.0f;
    private float mSpeed = 1.0f;

    protected SimpleAudioPlayer(Context context, String userAgent) {

        // Keeps the application context so the player does not hold on to a caller's activity.
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;
        mPlayer = buildExoPlayer();
        // Pushes the default volume and speed into the new player so it matches the cached fields
        // from the start.
        setVolume(mVolume);
        setSpeed(mSpeed);
        mReleased = false;
    }

    private ExoPlayer buildExoPlayer() {
        // Bandwidth meter, track selector and load control are the library defaults, built fresh
        // for each player.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(mContext).build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(mContext);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        final ExoPlayer player = new ExoPlayer.Builder(mContext)
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();

        // This object receives the player's callbacks, which drive the listener calls in
        // onPlaybackStateChanged and onPlayerError.
        player.addListener(this);

        return player;
    }

    public static SimpleAudioPlayer newPlayer(Context context, String userAgent) {
        return new SimpleAudioPlayer(context, userAgent);
    }

    /**
     * Returns null on a null or empty path or on any build error; prepare() then fails because
     * tryPrepare sees no source.
     */
    private MediaSource prepareMediaSource(final String source, int loopCount) {
        try {
            if (source == null || (source.length() == 0)) {
                Log.e(TAG, "Failed to prepare invalid path.");
                return null;
            }

            final String userAgent = Util.getUserAgent(mContext, mUserAgent);
            // HTTP sources give up after 8 seconds, both when connecting and when reading.
            final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(8000);

            mSourceUri = Uri.parse(source);
            // The default data source chooses by URI scheme, so local files, assets and content
            // URIs work as well as HTTP, which goes to the factory above.
            DefaultDataSource.Factory streamFactory = new DefaultDataSource.Factory(mContext, dataSourceFactory);
            MediaItem mediaItem = new MediaItem.Builder().setUri(mSourceUri).build();
            MediaSource audioSource = new ProgressiveMediaSource.Factory(streamFactory).createMediaSource(mediaItem);
            // A positive count wraps the source to repeat that many times; a negative count wraps
            // it with no count; zero leaves it unwrapped and plays once.
            if (loopCount > 0) {
                // Repeats the whole source loopCount times; for example, 3 plays it three times in
                // a row.
                audioSource = new LoopingMediaSource(audioSource, loopCount);
            } else if (loopCount < 0) {
                audioSource = new LoopingMediaSource(audioSource);
            }

            return audioSource;
        } catch (Exception e) {
            Log.e(TAG, "Failed to prepare audio source: " + e.getMessage());

            return null;
        }
    }

    /**
     * Used only to make log lines readable; any value outside the four states gives UNKNOWN.
     */
    private String stringForPlayerState(int state) {
        switch (state) {
            case Player.STATE_ENDED:
                return "ENDED";

            case Player.STATE_BUFFERING:
                return "BUFFERING";

            case Player.STATE_IDLE:
                return "IDLE";

            case Player.STATE_READY:
                return "READY";

            default:
                break;
        }

        return "UNKNOWN";
    }

    /**
     * Returns false without touching the player when there is no source, so prepare() can report
     * the failure.
     */
    private boolean tryPrepare() {
        if (mAudioSource != null && mPlayer != null) {
            // Setting the source replaces whatever media the player held, and prepare starts
            // loading it, moving the player out of IDLE.
            mPlayer.setMediaSource(mAudioSource);
            mPlayer.prepare();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!isInitialized()) {
            return 0;
        }
        return mPlayer.getCurrentPosition();
    }

    @Override
    public synchronized long getDuration() {
        if (!isInitialized()) {
            return 0;
        }
        // Before the length is known, ExoPlayer reports its unset-time constant rather than a
        // length.
        return mPlayer.getDuration();
    }

    @Override
    public int getPlayerState(){
        // -1 marks a player that is missing or released, which is distinct from every Player state
        // constant.
        return isInitialized() ? mPlayer.getPlaybackState() : -1;
    }

    @Override
    public synchronized Uri getSourceUri() {
        return mSourceUri;
    }

    @Override
    public synchronized float getSpeed() {
        if (!isInitialized()) {
            return mSpeed;
        }

        // Reads back from the player, which after setSpeed holds the same clamped value as mSpeed.
        return mPlayer.getPlaybackParameters().speed;
    }

    @Override
    public synchronized float getVolume() {
        if (!isInitialized()) {
            return mVolume;
        }
        return mPlayer.getVolume();
    }

    @Override
    public synchronized boolean isBuffering() {
        if (!isInitialized()) {
            return false;
        }

        return mPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    @Override
    public synchronized boolean isInitialized() {
        // The playback methods check this first, so after release they become no-ops or return
        // their defaults.
        return (mPlayer != null && (!mReleased));
    }

    @Override
    public synchronized boolean isPaused() {
        // Paused only while the player is not actually playing; the flag alone can be stale if
        // playback was resumed by other means.
        return (!isPlaying() && mPaused);
    }

    @Override
    public synchronized boolean isPlaying() {
        if (!isInitialized()) {
            return false;
        }

        return mPlayer.isPlaying();
    }

    @Override
    public synchronized boolean isPrepared() {
        // Stays true after stop, since the source is kept; this is what lets play prepare again
        // from IDLE.
        return (isInitialized() && mAudioSource != null);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Log.d(TAG, "Player state changed: " + stringForPlayerState(state) + " (" + state + ") ");

        // IDLE follows stop() and errors; clearing the flag here lets the next ENDED be reported
        // again.
        if (state == Player.STATE_IDLE) {
            mStateEnded = false;
        } else if (state == Player.STATE_BUFFERING) {
            if (mListener != null) {
                // Reported on every entry into BUFFERING, including rebuffering in the middle of
                // playback.
                mListener.onPlayBuffering(this);
            }

        } else if (state == Player.STATE_READY) {
            if (mListener != null) {
                // READY is reported both when playback starts and when it is merely buffered
                // enough while paused, so playWhenReady decides which listener call is made.
                if (mPlayer.getPlayWhenReady()) {
                    mListener.onPlayStarted(this);
                } else {
                    mListener.onPlayStopped(this);
                }
            }

        } else if (state == Player.STATE_ENDED) {
            // ENDED can be reported more than once; the flag makes stop() and onPlayEnded fire
            // only once until the player next reports IDLE, which clears it.
            if (!mStateEnded) {
                mStateEnded = true;
                // stop() runs before the listener is told, so a listener that calls play() from
                // onPlayEnded finds the player already stopped and re-prepares it from IDLE.
                stop();
                if (mListener != null) {
                    mListener.onPlayEnded(this);
                }
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "Play error: " + error.getMessage());

        // After an error the player drops to IDLE, so a later play() prepares the kept source
        // again.
        if (mListener != null) {
            mListener.onPlayException(this, error);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // The reason code is logged through the state-name helper, so its text may show a state
        // name that does not match the reason.
        Log.d(TAG, "Player state changed: " + stringForPlayerState(reason) + " (" + reason + ") " + "Play when ready: " + playWhenReady);
    }

    @Override
    public synchronized void pause() {
        if (!isInitialized()) {
            return;
        }

        // Only a playing player is paused; while buffering or stopped, the call changes nothing
        // and mPaused stays as it was.
        if (isPlaying()) {
            mPaused = true;
            mPlayer.pause();
        }
    }

    @Override
    public synchronized boolean play() {
        if (!isInitialized()) {
            Log.e(TAG, "Failed to start playback. ExoPlayer is not initialized or has been released.");
            return false;
        }

        // A failed or missing prepare is caught here, before the player is touched.
        if (!isPrepared()) {
            Log.e(TAG, "Failed to start playback. ExoPlayer has not prepared a data source.");
            return false;
        }

        // After stop() the player sits in IDLE with no media loaded, so the kept source is set
        // again and prepared before play resumes.
        if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
            Log.i(TAG, "Playback state is idle, attempting to re-prepare media source.");
            tryPrepare();
        }

        mPaused = false;
        mPlayer.play();

        // A seek requested while not playing is stored and applied here, after play() is called;
        // -1 means no seek is waiting.
        if (mPendingSeek >= 0) {
            mPlayer.seekTo(mPendingSeek);
            mPendingSeek = -1;
        }

        // May be false right after play() while the player still buffers; the actual start arrives
        // later through onPlayStarted.
        return isPlaying();
    }

    @Override
    public synchronized boolean prepare(final String uri, int loopCount) {
        if (!isInitialized()) {
            Log.e(TAG, "Failed to prepare AudioPlayer. ExoPlayer is not initialized or has been released.");
            return false;
        }

        // A failed build stores null, so isPrepared turns false and play refuses until a later
        // prepare succeeds.
        mAudioSource = prepareMediaSource(uri, loopCount);

        if (tryPrepare()) {
            Log.d(TAG, "AudioPlayer prepared a data source for Uri: " + uri);
            return true;
        }

        Log.e(TAG, "AudioPlayer failed to create a data source for Uri: " + uri);
        return false;
    }

    @Override
    public void release() {
        // Not synchronized itself, but each of the three calls is, so another thread may run
        // between them.
        stop();
        releaseDataSource();
        releasePlayer();
    }

    /**
     * Stops playback first so the player is not left reading from a source that is being cleared.
     */
    public synchronized void releaseDataSource() {
        // Does nothing when no source is held, so repeated calls are harmless.
        if (mAudioSource != null) {
            stop();

            // Drops the source, so a later play fails isPrepared until prepare is called again.
            mAudioSource.releaseSource(null);
            mSourceUri = null;
            mAudioSource = null;
        }
    }

    public synchronized void releasePlayer() {
        // Guarded by isInitialized so a second release() is harmless; once released, every other
        // method returns its default.
        if (isInitialized()) {
            stop();
            mPlayer.release();
            mReleased = true;
        }
    }

    @Override
    public synchronized void seekTo(long pos) {
        if (!isInitialized()) {
            return;
        }

        if (mPlayer.isPlaying()) {
            // While playing, the jump happens at once.
            mPlayer.seekTo(pos);
        } else {
            // Positions asked for while paused or stopped are held until the next play(); a later
            // call replaces an earlier one.
            mPendingSeek = pos;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        if (mPlayer != null) {
            // False means the player neither requests nor reacts to audio focus.
            mPlayer.setAudioAttributes(audioAttributes, false);
        }
    }

    @Override
    public synchronized void setListener(PlayerListener listener) {
        // One listener at a time; a later call replaces it, and null stops all listener calls.
        mListener = listener;
    }

    @Override
    public synchronized void setSpeed(float speed) {
        // Speed is clamped to 0.5 to 2.0; for example 3.0 becomes 2.0. The value is kept even
        // before init so getSpeed can return it.
        if (speed < 0.5f) {
            speed = 0.5f;
        } else if (speed > 2.0f) {
            speed = 2.0f;
        }

        mSpeed = speed;

        if (isInitialized()) {
            // Pitch stays at 1.0, so changing the speed does not change the pitch.
            PlaybackParameters params = new PlaybackParameters(speed, 1.0f);
            mPlayer.setPlaybackParameters(params);
        }
    }

    @Override
    public synchronized void setVolume(float volume) {
        // Volume is clamped to 0.0 to 1.0 and remembered for getVolume when the player is not
        // initialized.
        if (volume > 1.0f) {
            volume = 1.0f;
        } else if (volume < 0.0f) {
            volume = 0.0f;
        }

        mVolume = volume;

        if (isInitialized()) {
            mPlayer.setVolume(volume);
        }
    }

    @Override
    public synchronized void stop() {
        if (!isInitialized()) {
            return;
        }

        // Only a player that is playing, paused, waiting to play or ended is stopped, so a player
        // that is already stopped or never started is left untouched.
        if (isPlaying() || isPaused() || mPlayer.getPlayWhenReady()
                || mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPaused = false;
            // Turning playWhenReady off after stop keeps a later prepare from starting playback by
            // itself; READY then reports onPlayStopped until play is called.
            mPlayer.stop();
            mPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Ignored; state is followed only through onPlaybackStateChanged and onPlayerError.
     */
    @Override
    public void onIsLoadingChanged(boolean isLoading) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onRepeatModeChanged(int repeatMode) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
}
