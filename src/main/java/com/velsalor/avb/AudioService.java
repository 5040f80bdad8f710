/*
 * Drives a single MediaPlayer through a small state machine. prepare() resets the player, sets the
 * data source and prepares it asynchronously in state Preparing. onPrepared starts playback only
 * if the state is still Preparing, so a pause during preparation holds the track. Fields are
 * touched on the main thread; the static hooks called by playlist managers post to the main looper
 * first. The static instance links those hooks to the running service between onCreate and
 * onDestroy.
 */
package com.velsalor.avb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of its playlist on a MediaPlayer, the assets from the playlist's
 * folder, other tracks from their path or URL. Screens bind to it (LocalBinder) and start it with
 * the actions of the get...Action methods: PLAY (extra TRACK_INDEX), PAUSE, STOP, PREVIOUS, NEXT.
 * It tells its changes through local broadcasts: STATE_CHANGED (STATE, a State name, and
 * PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION),
 * TRACK_CHANGED (TRACK_INDEX) and ERROR (ERROR_MESSAGE). At a track's end it moves on by the
 * playlist's repeat and shuffle modes, and stops after the last track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Sent as its name() in STATE_CHANGED, so renaming a constant changes what receivers compare
     * against.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.velsalor.avb.audio.action.";
    private static final String BROADCAST_PREFIX = "com.velsalor.avb.broadcast.";
    private static final String EXTRA_PREFIX = "com.velsalor.avb.extra.";

    /**
     * The running service, which the playlist managers tell of the playlists they load and expand.
     */
    private static AudioService instance;

    /**
     * Counts the expansions of this playlist done by a manager since its holder last handed it
     * over (and set this to 0): above 0, the service's copy is older than the manager's.
     */
    public int playlistVersion;

    private final LocalBinder binder = new LocalBinder(this);
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next prepare or stop. getDuration, getCurrentPosition
     * and seekTo check it, so the player is queried only once it is prepared.
     */
    private boolean prepared;
    /**
     * Set on a transient focus loss; read and cleared on the next focus gain.
     */
    private boolean autoResume;
    /**
     * Echoed in every STATE_CHANGED. It keeps the value from the last action intent that carried
     * PLAYER_TYPE.
     */
    private int playerType;
    /**
     * The playlist a PLAY waits for, with pendingIndex as the track to play. Cleared when that
     * playlist arrives; a newer waiting PLAY overwrites both.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called by a playlist manager on its own thread once it has loaded a playlist: the service
     * takes it when it has none, or when a PLAY waits for it, and then plays the track asked for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted because managers call from their own thread. instance is read when the post runs,
        // so if the service was destroyed in the meantime the call is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null) {
                    if (service.playlist == null) {
                        service.playlist = loaded;
                    }
                    // Checked after the no-playlist case, so a matching playlist replaces whatever
                    // the service holds and starts at pendingIndex. A playlist with another id
                    // changes nothing unless the service had none.
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingIndex);
                    }
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the playlist it expanded, before the expansion.
     */
    static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // Counts only expansions of the playlist the service is playing from.
                if (service != null && original != null && original.isSamePlaylist(service.playlist)) {
                    service.playlistVersion++;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A PLAY that names a playlist other than the service's, with a PLAYLIST_LOAD_INTENT, sends
     * that intent and plays once the playlist is loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action falls through every branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Any action intent may update the player type; without the extra, the previous value
            // stays.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Loading is asked for only when the id differs from the held playlist's; with no id
            // or no load intent, the index is played against the playlist the service holds.
            // Example: with playlist "a" held, a PLAY with id "b" and a load intent stores b and
            // the index, then waits.
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    // A cancelled load intent reports the no-track error, and no playback starts
                    // now.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(getString(R.string.audio_service_no_track));
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // PREVIOUS always prepares the track at the new index again, even when it is the same
            // track. An empty or missing playlist ignores it.
            if (playlist != null && playlist.size() > 0) {
                playlist.movePrevious();
                prepare(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When moveNext reports false, nothing changes here.
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the platform does not restart a killed service until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Focus is given up even if it was never requested. From here on the static hooks see a
        // null instance and do nothing.
        audioManager.abandonAudioFocus(this);
        instance = null;
        super.onDestroy();
    }

    /**
     * Plays the track at index; the track already playing goes on, a paused one resumes.
     */
    private void play(int index) {
        // A missing playlist, or a null from get(), leads to the no-track error.
        AudioItem item = playlist != null ? playlist.get(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.audio_service_no_track));
        } else if (item.isSameAs(currentItem) && state != State.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            }
        } else {
            prepare(index);
        }
    }

    private void prepare(int index) {
        // The index and current item are set before anything can fail, so fail() names this track
        // in its message.
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        // Cleared before the player is reset, so until onPrepared getDuration and
        // getCurrentPosition give -1 and seekTo does nothing.
        prepared = false;
        // One MediaPlayer is made when first needed and then reused; reset() returns it to its
        // idle state so a new data source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Receivers hear the new index and text before STATE_CHANGED reports Preparing.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An empty folder opens the uri at the asset root; otherwise it opens folder + "/"
                // + uri, the same path AudioLoader uses.
                AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The outcome comes back through onPrepared or onError, on the main thread where the
            // player was made.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * Starts the prepared track, or lets onPrepared start it.
     */
    private void resume() {
        // Before onPrepared, resume only marks the state Preparing, and onPrepared then starts the
        // track. Audio focus is requested on every start.
        if (prepared) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    private void pause() {
        // Only a playing player is paused. A Preparing track is marked Paused without touching the
        // player, so onPrepared will not start it. Stopped stays Stopped.
        if (state == State.Playing) {
            player.pause();
        }
        if (state == State.Playing || state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", 0));
        // The service ends itself after every stop, including at the end of the playlist, though
        // bound screens keep it alive while they stay bound.
        stopSelf();
    }

    private void fail() {
        // The message is built before stop(), and the ERROR broadcast follows the Stopped state
        // change.
        String message = getString(R.string.audio_service_error, currentItem.title);
        stop();
        broadcastError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // If the track was paused during preparation, the state is Paused and the track waits. A
        // later PLAY of the same track calls resume, which now starts it.
        if (state == State.Preparing) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes; false means the playlist
        // is done and the service stops.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        fail();
        return true;
    }

    /**
     * A short loss of audio focus pauses the track and resumes it when focus comes back, unless
     * setAutoResume(false) came in between; a lasting loss pauses it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Example: a transient loss while playing pauses and sets autoResume true. When focus
        // returns, the track is paused and autoResume is true, so it resumes and the flag clears.
        // After AUDIOFOCUS_LOSS autoResume stays false, so a later gain does nothing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }
            autoResume = false;
        } else if (state == State.Playing) {
            pause();
            // Ducking and transient losses both pause here; only AUDIOFOCUS_LOSS leaves the track
            // paused for good.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Each broadcast carries the full state, so a receiver can rebuild its display from the
        // latest one.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track playing goes on; the next one comes from this playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the current track, with its artist when known; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Example: title "", uri "a.mp3" and artist "X" give "a.mp3 - X".
        String title = currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        return currentItem.artist.length() > 0 ? title + " - " + currentItem.artist : title;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * The current track comes from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored before the track is prepared. POSITION_CHANGED is sent as soon as the seek is asked
     * for, not when it completes.
     */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist this reads as SEQUENTIAL, and getRepeatMode as OFF; setRepeatMode
        // then does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
