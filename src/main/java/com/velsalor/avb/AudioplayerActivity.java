/*
 * Base of the player screens: it gets a playlist, lists it in a RecyclerView and drives playback
 * through a bound AudioService. onCreate either asks the subclass's playlist manager service to
 * LOAD a saved list or builds the list at once from the resource arrays. The manager answers by
 * local broadcast; PLAYLIST_NOT_LOADED leads to EXPAND, and a loaded or expanded list is read back
 * through getManagerPlaylist. onStart binds the service and registers both receivers, and onStop
 * undoes both, so broadcasts and service callbacks arrive only between the two. Long-press track
 * info runs showDialog(3), whose preparation calls the subclass's fetchTrackInfo. The subclass's
 * answers then fill and show dialog 2 through readTrackInfo, answerTrackInfo and fillTrackInfo.
 */
package com.velsalor.avb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The Audioplayer_<id> screens, in the way of Audio507571. Each shows the playlist of its
 * resource arrays: through its own playlist manager when a playlist file is among them (LOAD, and
 * EXPAND when nothing is loaded), built at once otherwise. A tap plays the track through
 * AudioService, as do the transport controls; a long press offers track info (progress dialog
 * 3, then dialog 2), which the screen's own callbacks fetch and fill in.
 */
public abstract class AudioplayerActivity extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every screen; isParentReachable passes it this screen and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The rows of audio_track_info below the title: heading, divider and text. */
    private static final int[][] INFO_ROWS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    private final String name;
    private final String managerPrefix;
    private final Class<? extends Service> managerClass;
    private final int titleResId;
    private final int rowLayoutResId;
    /**
     * The same four array ids go to Playlist.isExpandable, to the direct build and to the EXPAND
     * extras, so the list describes the same tracks whichever path builds it.
     */
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    /**
     * Null until it is built or a manager broadcast delivers it, and replaced by the service's own
     * instance in showPlayer; the null checks below cover the time a LOAD is still pending.
     */
    Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private final BroadcastReceiver playerReceiver = new PlayerReceiver();
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, so that onStop unbinds once and only after a bind.
     */
    private boolean serviceBound;
    private final ServiceConnection playerConnection = new PlayerConnection();

    /** The track whose info was asked for, and the task fetching it. */
    AudioItem infoItem;
    /**
     * Cleared when an answer arrives; onDestroy and dialog 3's cancel listener cancel it if it is
     * still set.
     */
    AsyncTask<?, ?, ?> infoTask;
    /** Dialog 2's view. */
    private View trackInfoView;

    /**
     * name is the screen's own, "Audioplayer_<id>": the folder of its assets and the name of its
     * playlist file. managerPrefix is that of its manager's actions and broadcasts.
     */
    protected AudioplayerActivity(String name, String managerPrefix, Class<? extends Service> managerClass, int titleResId,
                                  int rowLayoutResId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.name = name;
        this.managerPrefix = managerPrefix;
        this.managerClass = managerClass;
        this.titleResId = titleResId;
        this.rowLayoutResId = rowLayoutResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /**
     * The playlist the screen's manager loaded or expanded last.
     */
    protected abstract Playlist getManagerPlaylist();

    /**
     * Hands the screen's manager the playlist to expand.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Starts fetching the item's track info, which the screen's callbacks answer; returns the
     * running task.
     */
    protected abstract AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item);

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here, before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleResId);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.music_controls);
        // The stub is inflated first, because the control ids looked up below exist only after
        // inflation.
        controlsStub.inflate();
        // This screen keeps no shuffle or repeat mode and does not seek. The controls take the
        // toolbar theme's foreground color, as Audio507571's do.
        ((View) findViewById(R.id.seekbar).getParent()).setVisibility(View.GONE);
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        // The toolbar theme attribute resolves to a style, and that style's foreground color tints
        // the four buttons and the title.
        int color = DeviceUtils.getForegroundColor(DeviceUtils.getThemeStyle(this, DeviceUtils.getThemeResId(this, R.attr.toolbar_theme)));
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageButton button = (ImageButton) findViewById(id);
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // All four buttons share this listener, and onClick tells them apart by view id.
            button.setOnClickListener(this);
        }
        ((TextView) findViewById(R.id.track_title)).setTextColor(color);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // When the arrays name a playlist file, the manager is asked to LOAD a saved copy at most
        // a day old; its broadcast, not this method, sets the adapter.
        if (Playlist.isExpandable(this, trackTypesResId, filesResId)) {
            requestPlaylistRefresh(DateUtils.DAY_IN_MILLIS);
        } else {
            // Built synchronously, so the adapter is set at once and no manager broadcast follows;
            // showPlayer runs once the service connects.
            playlist = newExpander().fromResources(this, filesResId, titlesResId, descriptionsResId, trackTypesResId).build();
            refreshAdapter();
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The playlist "<name>/playlist", so that its folder is the screen's name.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = name + "/playlist";
        // The concrete subclass's class name, so the built list records which screen it belongs
        // to.
        expander.activityClassName = getClass().getName();
        return expander;
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistRefresh(long maxAgeMillis) {
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        // The same file name EXPAND saves to, so a list expanded and saved once is what the next
        // LOAD finds.
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", name + "_playlist.json");
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Has the manager build the list from the resource arrays and save it; PLAYLIST_EXPANDED
     * brings it.
     */
    private void expandPlaylist() {
        // The manager must already hold a list carrying this screen's name and class before the
        // EXPAND intent reaches it; the array ids travel as extras.
        setManagerPlaylist(newExpander().build());
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", name + "_playlist.json");
        // Saving after expanding gives a later LOAD a file to read.
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this screen as track-select and context-menu
     * listener; later calls only swap its playlist.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutResId));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Binds the player service and listens to the manager until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; PlayerConnection receives the
        // binder.
        bindService(new Intent("com.velsalor.avb.audio.action.START", null, this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // A new receiver each start, dropped again in onStop.
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // State changes and now-playing text changes both lead only to showPlayer.
        filter = new IntentFilter("com.velsalor.avb.broadcast.STATE_CHANGED");
        filter.addAction("com.velsalor.avb.broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcastManager.registerReceiver(playerReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        broadcastManager.unregisterReceiver(playerReceiver);
    }

    /**
     * A fetch still running is cancelled, so that it reports nothing.
     */
    @Override
    public void onDestroy() {
        // cancel(true) also interrupts a fetch that is running, and the reference is dropped with
        // it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        audioService = null;
        super.onDestroy();
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED share the other branch; either is ignored
            // while the manager holds no list.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Nothing saved, or too old: the list is built again from the resource arrays.
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                playlist = getManagerPlaylist();
                refreshAdapter();
                // Called after the list is set, so that the service's instance can replace it when
                // both are the same list.
                showPlayer();
            }
        }
    }

    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are not read; the controls are redrawn from the service
            // itself.
            showPlayer();
        }
    }

    /**
     * While the player holds this list, its instance is adopted (the adapter too), as in
     * Audio507571, and the controls show its state and now-playing text: its title, the current
     * track in bold, and pause in place of play while it prepares or plays.
     */
    private void showPlayer() {
        // While the service holds another screen's list, this screen's controls are left as they
        // are.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            // Adopting the service's instance makes the current index the service moves visible in
            // this adapter.
            playlist = audioService.getPlaylist();
            refreshAdapter();
            AudioService.State state = audioService.getState();
            // Preparing counts as playing, so pause shows as soon as a track has been asked for.
            boolean playing = state == AudioService.State.Preparing || state == AudioService.State.Playing;
            findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
            findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.track_title)).setText(state == AudioService.State.Stopped ? "" : audioService.getNowPlayingText());
        }
    }

    private class PlayerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service object itself, so the calls below are direct method
            // calls.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // Covers a list that arrived before the connection did.
            showPlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    }

    /**
     * Hands this playlist to the service and has it play the track at index.
     */
    private void playTrackAt(int index) {
        // Taps that come before the connection or before the list arrives do nothing.
        if (playlist != null && audioService != null) {
            // The index is set on the list before it is handed to the service, and it also travels
            // in the intent extra.
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            audioService.playlistVersion = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.velsalor.avb.extra.TRACK_INDEX", index);
            startService(intent);
            // Rows redraw so that they reflect the new current index.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackSelected(int index) {
        playTrackAt(index);
    }

    /**
     * Play plays the list's current track (or resumes it); pause, previous and next go to the
     * service while it holds this list, as in Audio507571.
     */
    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // A current index below zero (nothing chosen yet) starts playback at track 0;
                // otherwise play restarts or resumes the current track.
                playTrackAt(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            // Any id other than pause or prev is treated as next; only the four control buttons
            // use this listener.
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    /**
     * Group 6, track info, with the track's position as the item id, as in Audio507571.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Positions outside the list, for instance after the list was swapped, get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.get(position).title);
            // The item id carries the position, and onContextItemSelected reads it back with
            // getItemId.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups, or any item while no list is held, go to the superclass.
        if (item.getGroupId() == 6 && playlist != null) {
            // Set before showDialog(3), whose preparation starts the fetch for it.
            infoItem = playlist.get(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 3 shows while track info is fetched, dialog 2 shows it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                // Created anew after each removeDialog(3), so every fetch shows a fresh dialog
                // with this listener.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(d -> {
                    // The cancelled fetch reports nothing, and the item is forgotten.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                    }
                    infoItem = null;
                    removeDialog(3);
                });
                return dialog;
            }
            case 2: {
                // Kept in a field so that fillTrackInfo, resetTrackInfoScroll and the title check
                // below can reach this dialog's view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for infoItem; without one (a dialog brought back after the
     * screen was made again) it goes away, and so does dialog 2 when the screen's callbacks
     * leave it without a title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            if (infoItem != null) {
                // Whatever task the subclass returns becomes infoTask, so cancelling dialog 3
                // cancels it.
                infoTask = fetchTrackInfo(infoItem);
            } else {
                // Posted, so the removal runs after the current showDialog call has returned.
                recyclerView.post(() -> removeDialog(3));
            }
        } else if (id == 2) {
            recyclerView.post(() -> {
                // fillTrackInfo always sets either the title or track_has_no_title, so an empty
                // title means it has not filled this view.
                if (((TextView) trackInfoView.findViewById(R.id.title_text)).length() == 0) {
                    removeDialog(2);
                }
            });
        }
    }

    /**
     * Reads the metadata of what an AudioLoader resolved (null: nothing, which fails), and
     * answers as answerTrackInfo does.
     */
    void readTrackInfo(LoadResult result, MetadataCallback found, Runnable none, Runnable failed) {
        // With nothing to read, the failure answer runs at once.
        if (result == null) {
            failed.run();
        } else {
            // infoTask now points at the read, so a cancel from dialog 3 or onDestroy stops the
            // read instead of the finished load.
            infoTask = result.read(info -> answerTrackInfo(info, found, none, failed));
        }
    }

    /**
     * Answers through found with the file's metadata (null for a live stream's status page),
     * through none when nothing is known, through failed when info is null.
     */
    void answerTrackInfo(StreamMetadata info, MetadataCallback found, Runnable none, Runnable failed) {
        if (info == null) {
            failed.run();
        } else if (info == StreamMetadata.none()) {
            none.run();
        } else {
            found.onTrackInfo(info.trackInfo);
        }
    }

    /**
     * Dialog 2, when it is there, goes back to its top for new info.
     */
    void resetTrackInfoScroll() {
        // Null until dialog 2 has been created once; nothing to scroll then.
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Fills dialog 2: the title (track_has_no_title when empty), then its five rows, each under
     * the heading given for it and hidden, heading and divider too, when its value is empty.
     */
    void fillTrackInfo(String title, int[] headings, String... values) {
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        // headings and values are indexed by row, so each needs at least five entries in INFO_ROWS
        // order; the row's ids do not decide its heading, which headings[i] replaces.
        for (int i = 0; i < INFO_ROWS.length; i++) {
            // A null or empty value hides all three views of its row; for example, an empty
            // values[3] hides the fourth heading, divider and text.
            int visibility = values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE;
            TextView heading = (TextView) trackInfoView.findViewById(INFO_ROWS[i][0]);
            heading.setText(headings[i]);
            heading.setVisibility(visibility);
            trackInfoView.findViewById(INFO_ROWS[i][1]).setVisibility(visibility);
            TextView text = (TextView) trackInfoView.findViewById(INFO_ROWS[i][2]);
            text.setText(values[i]);
            text.setVisibility(visibility);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides, given this screen and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the parent screens, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
    }

    /**
     * The toolbar swatch colors are not used by this screen.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkThemeColor) {
    }
}
