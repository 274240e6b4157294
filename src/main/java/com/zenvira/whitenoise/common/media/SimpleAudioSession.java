/*
 * Wraps Android audio focus, a MediaSessionCompat and a noisy-audio broadcast receiver behind one
 * process-wide instance, and reports what happens to them as Intents sent to registered listeners.
 * startSession requests focus and, only when it is granted, announces SESSION_STARTED, creates or
 * reactivates the media session and registers the receiver. stopSession abandons focus and, only
 * when that is granted, announces SESSION_STOPPED and tears both down. Focus changes, media
 * session transport callbacks and unplug or undock broadcasts all reach listeners through
 * notifyListeners. Transport callbacks are forwarded only while _ignoreRemoteControls is false,
 * and it starts true, so callers must clear it to receive remote play, pause or seek requests.
 */
package com.zenvira.whitenoise.common.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;
import com.zenvira.library.R;

import java.util.ArrayList;

/**
 * Implements the focus listener itself, so one object receives focus changes for both the API 26+
 * request and the older stream-based request.
 */
public class SimpleAudioSession implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "SimpleAudioSession";

    /**
     * Created lazily by sharedInstance and then held for the rest of the process.
     */
    private static SimpleAudioSession _sessionManager;

    /**
     * The class lock makes concurrent first calls build only one instance. Later calls ignore
     * their context and return the existing instance, and a null context on the first call makes
     * the constructor throw IllegalArgumentException.
     */
    public static SimpleAudioSession sharedInstance(Context context) {
        synchronized (SimpleAudioSession.class) {
            if (_sessionManager == null) {
                _sessionManager = new SimpleAudioSession(context);
            }
        }

        return _sessionManager;
    }

    private final Context _context;
    private final AudioManager _audioManager;
    private NoisyReceiver _noisyReceiver;
    private MediaSessionCompat _mediaSession;

    /**
     * Typed as Object and cast back only on API 26+. releaseAudioFocus must pass the same request
     * that acquireAudioFocus stored, so on those versions focus cannot be abandoned before it has
     * been requested.
     */
    private Object _focusRequestCompat;
    private final ArrayList<AudioSessionEventListener> _audioSessionListeners;

    /**
     * Only read and written through its getter and setter; nothing else in this class changes it.
     */
    private boolean _playbackInterrupted = false;
    /**
     * Starts true, so every transport callback and media button event is dropped until
     * setIgnoreRemoteControls(false) is called.
     */
    private boolean _ignoreRemoteControls = true;
    /**
     * Set by a full or transient focus loss, while _volumeLowered is set by a duck request. Either
     * flag being set makes the next AUDIOFOCUS_GAIN send SESSION_RESUMED, after which both are
     * cleared.
     */
    private boolean _sessionInterrupted = false;
    private boolean _volumeLowered = false;

    /**
     * Requests permanent media focus, on API 26+ through a built AudioFocusRequest and otherwise
     * through the stream-based call for STREAM_MUSIC. Returns true only on
     * AUDIOFOCUS_REQUEST_GRANTED; a failed answer or a missing AudioManager gives false.
     */
    private boolean acquireAudioFocus() {

        boolean focused = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && _audioManager != null) {
            AudioAttributes performanceMediaAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Delayed gain is refused, so the call answers granted or failed at once.
            // setWillPauseWhenDucked(true) makes the system report ducking to this listener as
            // LOSS_TRANSIENT_CAN_DUCK instead of lowering the volume itself.
            AudioFocusRequest focusRequestCompat = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(performanceMediaAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(this)
                    .setWillPauseWhenDucked(true)
                    .build();

            // Stored before the request is made, so the same object is there to abandon later even
            // when the request is denied.
            _focusRequestCompat = focusRequestCompat;
            int res = _audioManager.requestAudioFocus(focusRequestCompat);
            focused = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            Log.d(TAG, "Audio focus granted (api 26): " + focused);
        } else if (_audioManager != null) {
            int res = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            focused = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            Log.d(TAG, "Audio focus granted (compat): " + focused);
        }

        return focused;
    }

    /**
     * Mirrors acquireAudioFocus. On API 26+ it returns false without calling the AudioManager when
     * no request object was stored, and that false makes stopSession skip its teardown.
     */
    private boolean releaseAudioFocus() {

        boolean released = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_focusRequestCompat != null && _focusRequestCompat instanceof AudioFocusRequest && _audioManager != null) {
                int res = _audioManager.abandonAudioFocusRequest((AudioFocusRequest) _focusRequestCompat);
                released = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                Log.d(TAG, "Audio Focus released (api 26): " + released);
            }
        } else if (_audioManager != null) {
            int res = _audioManager.abandonAudioFocus(this);
            released = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            Log.d(TAG, "Audio Focus released (compat): " + released);
        }
        return released;
    }

    /**
     * Delivers the event synchronously, in registration order, on whatever thread triggered it.
     */
    private void notifyListeners(Intent intent) {
        for (int index = 0; index < _audioSessionListeners.size(); index++) {
            AudioSessionEventListener eventListener = _audioSessionListeners.get(index);
            eventListener.onReceiveAudioSessionEvent(intent);
        }
    }

    /**
     * Creates the media session on the first call only. On every call it re-applies the media
     * button and transport flags and local STREAM_MUSIC playback, then activates the session
     * through setActive(true), which requests audio focus again.
     */
    private void registerMediaSession() {

        Log.d(TAG, "Registering Media Session");
        // Make sure the Media Session is registered.
        if (_mediaSession == null) {
            _mediaSession = new MediaSessionCompat(_context, "SimpleAudioSession");
            _mediaSession.setCallback(new MediaSessionCompat.Callback() {

                // Prefix for outgoing action names: for a package com.example, ACTION_PLAY is sent
                // as com.example.ACTION_PLAY. isPlaybackIntent matches by suffix, so the prefix
                // makes no difference there.
                final String PKG_TAG = _context.getPackageName() + ".";

                // While ignoring, returning false reports the button event as unhandled. Otherwise
                // the superclass turns the key into calls such as onPlay or onPause below.
                @Override
                public boolean onMediaButtonEvent(Intent mediaIntent) {
                    Log.d(TAG, "Received Session Media Button Event (ignoring: " + _ignoreRemoteControls + ")");
                    if (!_ignoreRemoteControls) {
                        return super.onMediaButtonEvent(mediaIntent);
                    } else {
                        return false;
                    }
                }

                // Each callback below always calls super and logs. When remote controls are not
                // ignored, it sends an Intent whose action is PKG_TAG followed by an ACTION_
                // constant.
                @Override
                public void onPause() {
                    super.onPause();
                    Log.d(TAG, "Session Pause (ignoring: " + _ignoreRemoteControls + ")");
                    if (!_ignoreRemoteControls) {
                        Intent pause = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PAUSE);
                        pause.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, false);
                        notifyListeners(pause);
                    }
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.d(TAG, "Session Play (ignoring: " + _ignoreRemoteControls + ")");

                    if (!_ignoreRemoteControls) {
                        Intent play = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PLAY);
                        play.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        notifyListeners(play);
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    Log.d(TAG, "Session Play From Media Id: " + mediaId + " (ignoring: " + _ignoreRemoteControls + ")");

                    if (!_ignoreRemoteControls) {
                        Intent play = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PLAY);
                        play.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        play.putExtra(SimpleMediaConstants.EXTRA_MEDIA_ID, mediaId);
                        // The caller's extras are merged into the same Intent, so a key in extras
                        // equal to media_id or auto_play replaces the value put just above.
                        play.putExtras(extras);
                        notifyListeners(play);
                    }
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    Log.d(TAG, "Session Play From Search: " + query + " (ignoring: " + _ignoreRemoteControls + ")");

                    if (!_ignoreRemoteControls) {
                        Intent play = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PLAY);
                        play.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        play.putExtra(SimpleMediaConstants.EXTRA_QUERY, query);
                        // Same overwrite rule as play-from-media-id applies to the query key.
                        play.putExtras(extras);
                        notifyListeners(play);
                    }
                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);
                    Log.d(TAG, "Session seek to pos: " + pos + " (ignoring: " + _ignoreRemoteControls + ")");

                    if (!_ignoreRemoteControls) {
                        Intent seek = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_SEEK_TO);
                        // The position is passed through unchanged as a long; no auto_play extra
                        // is added for seeks.
                        seek.putExtra(SimpleMediaConstants.EXTRA_SEEK_POS, pos);
                        notifyListeners(seek);
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.d(TAG, "Session Skip to Next (ignoring: " + _ignoreRemoteControls + ")");
                    if (!_ignoreRemoteControls) {
                        Intent next = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_NEXT);
                        next.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, true);
                        notifyListeners(next);
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();

                    Log.d(TAG, "Session Skip to Previous (ignoring: " + _ignoreRemoteControls + ")");
                    if (!_ignoreRemoteControls) {
                        Intent previous = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_PREVIOUS);
                        // Unlike skip to next, skip to previous asks listeners not to start
                        // playback automatically, with auto_play false.
                        previous.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, false);
                        notifyListeners(previous);
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();

                    Log.d(TAG, "Session Stop (ignoring: " + _ignoreRemoteControls + ")");
                    if (!_ignoreRemoteControls) {
                        Intent stop = new Intent(PKG_TAG + SimpleMediaConstants.ACTION_STOP);
                        stop.putExtra(SimpleMediaConstants.EXTRA_AUTO_PLAY, false);
                        notifyListeners(stop);
                    }
                }
            });
        }

        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        setActive(true);
    }

    /**
     * Deactivates before releasing. Afterwards getSessionToken returns null and handleMediaIntent
     * passes null as the session until registerMediaSession runs again.
     */
    private void unregisterMediaSession() {
        if (_mediaSession != null) {
            Log.d(TAG, "Shutting down Media Session");
            _mediaSession.setActive(false);
            _mediaSession.release();
            _mediaSession = null;
        }
    }

    private SimpleAudioSession(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        } else {
            // The application context is kept because the static instance outlives any single
            // component that calls sharedInstance.
            _context = context.getApplicationContext();
            _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            _audioSessionListeners = new ArrayList<>();
        }
    }

    /**
     * Listens for audio output becoming noisy and for dock state changes. Registered only once and
     * kept until unregisterNoisyReceiver.
     */
    private void registerNoisyReceiver() {
        if (_noisyReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // ACTION_AUDIO_BECOMING_NOISY
            filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // DE DOCK EVENT
            filter.addAction("android.intent.action.DOCK_EVENT");

            _noisyReceiver = new NoisyReceiver();
            _context.registerReceiver(_noisyReceiver, filter);
        }
    }

    private void unregisterNoisyReceiver() {
        if (_noisyReceiver != null) {
            _context.unregisterReceiver(_noisyReceiver);
            _noisyReceiver = null;
        }
    }

    /**
     * Null and duplicate listeners are ignored. The list holds strong references, so a listener
     * stays reachable until it is removed.
     */
    public void addSessionEventListener(AudioSessionEventListener listener) {
        if (listener != null && !_audioSessionListeners.contains(listener)) {
            _audioSessionListeners.add(listener);
        }
    }

    public MediaSessionCompat.Token getSessionToken() {
        if (_mediaSession != null) {
            return _mediaSession.getSessionToken();
        } else {
            return null;
        }
    }

    public void setIgnoreRemoteControls(boolean val) {
        _ignoreRemoteControls = val;
    }

    /**
     * Dispatches a media button Intent to this session's callback, where the ignore flag applies.
     * Returns the extracted KeyEvent, or null when the Intent carries no media button event.
     */
    public KeyEvent handleMediaIntent(Intent mediaIntent) {
        return MediaButtonReceiver.handleIntent(_mediaSession, mediaIntent);
    }

    public boolean isIgnoringRemoteControls() {
        return _ignoreRemoteControls;
    }

    public boolean isPlaybackInterrupted() {
        return _playbackInterrupted;
    }

    public boolean isSessionInterrupted() {
        return _sessionInterrupted;
    }

    /**
     * GAIN sends SESSION_RESUMED only after an earlier loss or duck, then clears both flags.
     * LOSS_TRANSIENT_CAN_DUCK sets the duck flag and sends SESSION_SHOULD_DUCK, and LOSS or
     * LOSS_TRANSIENT set the interrupted flag and send SESSION_INTERRUPTED. GAIN_TRANSIENT values
     * are only logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // The switch only builds a readable name for the log line.
        String name = "Unknown";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                name = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                name = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                name = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                name = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                name = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                name = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
        }

        Log.d(TAG, "AudioFocus changed to " + name + "(" + focusChange + ")");
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

            if (_sessionInterrupted || _volumeLowered) {
                // Resume playback of sound.
                Log.d(TAG, "Resuming playback from AudioFocus gain (playback was interrupted or volume lowered).");
                // Example: LOSS_TRANSIENT then GAIN sends SESSION_INTERRUPTED with the transient
                // flag, then SESSION_RESUMED. A second GAIN sends nothing because both flags are
                // already false.
                Intent resume = new Intent(SimpleMediaConstants.SESSION_RESUMED);
                notifyListeners(resume);
            }

            _sessionInterrupted = false;
            _volumeLowered = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            _volumeLowered = true;
            Intent duck = new Intent(SimpleMediaConstants.SESSION_SHOULD_DUCK);
            notifyListeners(duck);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            _sessionInterrupted = true;

            Intent interrupt = new Intent(SimpleMediaConstants.SESSION_INTERRUPTED);
            // A permanent LOSS carries no extra, so listeners tell the two cases apart by whether
            // EXTRA_INTERRUPTION_FLAG is present.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                interrupt.putExtra(SimpleMediaConstants.EXTRA_INTERRUPTION_FLAG, SimpleMediaConstants.INTERRUPTION_FLAG_TRANSIENT);
            }
            notifyListeners(interrupt);
        }
    }

    public void removeSessionEventListener(AudioSessionEventListener listener) {
        if (listener != null && _audioSessionListeners.contains(listener)) {
            _audioSessionListeners.remove(listener);
        }
    }

    /**
     * True requests focus, discarding the result, and re-applies flags and activates the session
     * if one exists. False only deactivates the session and does not abandon audio focus.
     */
    public void setActive(boolean val) {
        if (val) {
            acquireAudioFocus();
            if (_mediaSession != null) {
                _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                _mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
                _mediaSession.setActive(true);
            }
        } else {
            if (_mediaSession != null) _mediaSession.setActive(false);
        }
    }

    public void setPlaybackInterrupted(boolean val) {
        _playbackInterrupted = val;
    }

    /**
     * A null message falls back to a library string resource. Position and speed are reported as
     * 0, and without a session the call does nothing.
     */
    public void setSessionErrorState(String errorMsg) {
        if (_mediaSession != null) {
            if (errorMsg == null) {
                errorMsg = _context.getString(R.string.error_unknown);
            }

            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 0);
            stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMsg);

            Log.d(TAG, "Setting MediaSession state to ERROR: " + errorMsg);
            _mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Replaces the whole metadata on each call, so fields not passed here are not kept from
     * earlier metadata.
     */
    public void setSessionMetaInfo(CharSequence title, CharSequence album, CharSequence artist, Bitmap albumArt) {
        if (_mediaSession != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

            MediaMetadataCompat metadata = builder.build();
            _mediaSession.setMetadata(metadata);
        }
    }

    public void setSessionMetaInfo(MediaMetadataCompat meta) {
        if (_mediaSession != null && meta != null) {
            _mediaSession.setMetadata(meta);
        }
    }

    /**
     * actions is a bitmask of PlaybackStateCompat ACTION_ values telling controllers which
     * transport commands are offered. setState takes position before speed, the reverse of this
     * method's parameter order.
     */
    public void setSessionPlaybackState(int state, float playBackSpeed, long currentPos, long actions) {
        if (_mediaSession != null) {

            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setActions(actions);
            stateBuilder.setState(state, currentPos, playBackSpeed);
            _mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Matches by suffix, so package-prefixed names from the session callback are accepted. For
     * example com.example.ACTION_SEEK_TO returns true, while ACTION_REFRESH and the AUDIO_SESSION_
     * events return false.
     */
    public static boolean isPlaybackIntent(Intent intent) {
        if (intent == null) {
            return false;
        } else {
            String action = intent.getAction();
            if (action == null) {
                return false;
            } else {
                return action.endsWith(SimpleMediaConstants.ACTION_PLAY) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PAUSE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PLAY_PAUSE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_STOP) ||
                        action.endsWith(SimpleMediaConstants.ACTION_NEXT) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PREVIOUS) ||
                        action.endsWith(SimpleMediaConstants.ACTION_NEXT_FORCE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_PREVIOUS_FORCE) ||
                        action.endsWith(SimpleMediaConstants.ACTION_FAST_FORWARD) ||
                        action.endsWith(SimpleMediaConstants.ACTION_REWIND) ||
                        action.endsWith(SimpleMediaConstants.ACTION_SEEK_TO);
            }
        }
    }

    /**
     * Listeners get SESSION_STARTED before the media session is created, so on a first start
     * getSessionToken still returns null inside that callback.
     */
    public boolean startSession() {
        boolean result = acquireAudioFocus();
        Log.d(TAG, "Audio focus granted: " + result);
        if (result) {
            Intent start = new Intent(SimpleMediaConstants.SESSION_STARTED);
            notifyListeners(start);
            registerMediaSession();
            registerNoisyReceiver();
        }
        return result;
    }

    /**
     * When abandoning focus is not reported as granted, nothing is torn down and false is
     * returned, leaving the session and receiver registered.
     */
    public boolean stopSession() {
        boolean result = releaseAudioFocus();
        Log.d(TAG, "Audio Focus released: " + result);
        if (result) {
            Intent start = new Intent(SimpleMediaConstants.SESSION_STOPPED);
            // SESSION_STOPPED goes out while the media session and receiver still exist; both are
            // released just after.
            notifyListeners(start);
            unregisterMediaSession();
            unregisterNoisyReceiver();
        }

        return result;
    }

    /**
     * Every event arrives as an Intent whose action is either a package-prefixed ACTION_ name or
     * an unprefixed AUDIO_SESSION_ name.
     */
    public interface AudioSessionEventListener {
        void onReceiveAudioSessionEvent(Intent event);
    }

    /**
     * Inner class so it can reach notifyListeners. The noisy broadcast and an undock both produce
     * the same SESSION_BECOMING_NOISY event.
     */
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent becomingNoisy = new Intent(SimpleMediaConstants.SESSION_BECOMING_NOISY);
                notifyListeners(becomingNoisy);
            } else if (action.equalsIgnoreCase("android.intent.action.DOCK_EVENT")) {

                if (intent != null && intent.hasExtra(Intent.EXTRA_DOCK_STATE)) {
                    // Only the undocked state sends an event; every other dock state is ignored.
                    int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

                    if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                        Intent becomingNoisy = new Intent(SimpleMediaConstants.SESSION_BECOMING_NOISY);
                        notifyListeners(becomingNoisy);
                    }
                }
            }
        }
    }

}
