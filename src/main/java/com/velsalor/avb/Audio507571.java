/*
 * Shows an audio playlist on an Android screen and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * is built at once from resource arrays, or, when expandable, loaded, expanded and saved by the
 * Audio507571_PlaylistManager service, whose local broadcasts replace the playlist field and pass
 * it to the player through syncServicePlaylist. onStart binds both services and registers three
 * receivers and onStop undoes them, so those fields are null outside that span and most methods
 * check them. Row context menus set tracks as system sounds or open track details fetched by
 * background tasks.
 */
package com.velsalor.avb;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to the PlaylistAdapter as both listeners, so row choices arrive at
 * onTrackSelected and each row's context menu is filled by buildContextMenu; taps on the control
 * buttons arrive at onClick.
 */
public class Audio507571 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Both are created in onCreate; the layout manager is also what saveListPosition reads and
     * restoreListPosition scrolls, so the list position survives leaving the screen.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only from the vibrant swatch colour in onToolbarSwatchReady and used there as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * The list this screen shows. It is replaced when the manager broadcasts a loaded or expanded
     * list, and onServiceConnected swaps in the player's own object when both describe the same
     * list, so later changes reach both.
     */
    private Playlist playlist;

    /**
     * Looked up lazily and kept; updatePlayPauseButtons shows exactly one of the two whenever both
     * exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the tracks come from the playlist manager rather than straight from resources. It
     * decides whether onStop saves the list and whether onRestart reloads it, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours
     * it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false the refresh item is removed from the options menu; it follows playlistExpandable
     * on first creation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Started when the cache service connects and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Views cached after their first lookup; onStop clears trackTitleView and seekBar so the next
     * start finds them again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite the shown one.
     */
    private String statusText;

    /**
     * -1 means not yet read; onCreate fills it once from AppInfo and it is then passed to
     * AppInfo.getName for share texts.
     */
    int defaultColor = -1;

    /**
     * Group (1 ringtone, 2 notification, 3 alarm) and playlist index of a pending set-as-sound
     * request; both go back to -1 when the request ends, is refused or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new status message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast statusToast = null;
    private boolean cacheBound;
    /**
     * Overwritten by applyThemeColors before the controls are tinted; primary marks active
     * controls and secondary marks inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Feature switches checked before the share action, the context-menu entries and their
     * handlers.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Alternated by each tick of the blink timer to make the current time flash while paused.
     */
    private boolean blinkVisible = false;

    /**
     * State of the track info dialog. The strings fill dialog 2, are written in
     * onSaveInstanceState and read back in onCreate, so a shown dialog reappears with the same
     * text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog 3; non-null only between the
     * request and showTrackInfo, a cancel or a failure.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running details fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata fetch returned nothing, so the next request for
     * that stream shows plain details at once. Declared volatile so a write from any thread is
     * seen by the thread that reads it.
     */
    volatile String lastBadHtml;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Builds the screen: inflates the controls, wires buttons and the list, restores saved state,
     * then either starts the playlist manager or builds the playlist directly from resources.
     * Binding to the services is left to onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507571_activity_title);

        // The controls layout is swapped in through a stub; NO_ID lets the inflated view keep the
        // id from its own layout, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Fields may already hold the buttons, and layouts without a given button are tolerated by
        // the null checks.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b;

        b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The recycler view has no null check here or in the many notifyDataSetChanged calls, so
        // the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once per instance thanks to the -1 sentinel.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        // true while a track info dialog is shown or still being fetched
        boolean savedShowingTrackInfo;
        // Restores the dialog, status and menu flags written by onSaveInstanceState; with no saved
        // state they keep their field defaults.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing details, which changes the maximum age
            // passed to the playlist load below.
            if (gettingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedShowingTrackInfo = false;
        }
        intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. refreshAdapter or onServiceConnected consumes it
            // once, so a recreated screen, whose request was consumed already, reads none.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Load-time autoplay starts off; only autoPlayTrack from the intent can start a track
        // automatically.
        autoPlayOnLoad = false;
        // A load or expansion already running in the manager service, for example one started
        // before recreation, is not started twice; its result arrives by broadcast.
        if (Audio507571_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes whether the resources describe an expandable list;
                // a recreated screen keeps the restored flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio507571_track_types, R.array.Audio507571_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh spinner is requested at once; if the menu is not
            // built yet the request waits in startProgressWhenReady.
            if (Audio507571_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Nothing is running in the manager, so the path is chosen here: expandable lists are
            // loaded by the service, others are built synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio507571_track_types, R.array.Audio507571_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally and 0 while a details dialog is shown or
                // pending, for example after a rotation with the dialog open.
                requestPlaylistRefresh(!showingTrackInfo && !savedShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the list on this thread from the file, title, description and type
                // arrays, with the saved shuffle and repeat modes, then hands it to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name is given in expandPlaylist, so both build paths produce lists
                // under one name.
                expander.name = "Audio507571/playlist_5";
                expander = expander.fromResources(this, R.array.Audio507571_track_files, R.array.Audio507571_track_titles, R.array.Audio507571_track_descriptions, R.array.Audio507571_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Makes the volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in displayRotation when a default display exists.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // may call it again with a swatch colour.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkThemeColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkThemeColor);
    }

    /**
     * Chooses the primary colour from the argument or, for -1, from the foreground of the toolbar
     * theme; when that theme attribute is missing primaryColor keeps its previous value. The
     * secondary colour equals the primary unless the theme supplies one.
     */
    private void applyThemeColors(int color) {
        int themeResId;

        if (color == -1) {
            themeResId = DeviceUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = DeviceUtils.getForegroundColor(DeviceUtils.getThemeStyle(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        themeResId = DeviceUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = DeviceUtils.getSecondaryColor(DeviceUtils.getThemeStyle(this, themeResId), primaryColor);
        }

        // Play, pause, previous, next, the title and both times get the primary colour; the
        // shuffle and repeat indicators start in the secondary colour until the update indicator
        // methods mark an active mode.
        ImageView v;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        ImageView iv;
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int whichDialog) {

        switch (whichDialog) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
                // builds a new dialog and onPrepareDialog starts a new fetch; when no task is
                // running the cancel leaves state as it is.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return dialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the details are not shown
                                // again after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }

        return super.onCreateDialog(whichDialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Three fetchers exist: live streams use StreamInfoTask, packaged assets
                // AssetInfoTask, and any other URI UrlInfoTask. Every one reports through a
                // listener that calls showTrackInfo.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last fetch failed, or whose URI is null, skips the
                        // network and shows the item's own title and description.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onInfoReady(StreamMetadata info) {
                                    // Remembering the failure means a second request for the same
                                    // stream opens the dialog at once; a different stream is still
                                    // fetched and, if it too fails, replaces the remembered URI.
                                    if (info == null || info == StreamMetadata.none()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.none());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onInfoReady(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3". A dialog brought back after a rotation, before
                                // the list has loaded again, has no folder and fails below.
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Audio507571.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                                return;
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio507571.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                }
                break;
            }
            case 2: {
                // Filled only while the details are meant to be visible and the view exists;
                // otherwise the view keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view;
                    TextView tv;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each remaining section shows its heading, divider and text only when its
                    // string is non-empty and hides all three otherwise. showTrackInfo leaves
                    // artist, album and year empty, so those sections stay hidden for dialogs it
                    // opens.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a non-null URL other than the last failed stream; a null URL therefore never
     * triggers a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // A spinner requested while no menu item existed is attached here through
            // showRefreshAction.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId;
                switch (repeatMode) {
                    default:
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only to a valid current index; with no list or no current track a toast
                // explains why nothing moved.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the manager is asked to expand the list
                // again, so it can be restored when the new list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Prefers the player's now-playing text, skipping the no-track placeholder, and
                // appends the URI when the current item is remote. Otherwise it describes this
                // screen's current item, and an empty result becomes a line naming the app.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stopping is done by sending the service its own stop action rather than
                    // calling it.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Setting a sound needs two grants in order: write settings first (a system
                    // screen, resumed in onActivityResult) and then storage (a runtime permission,
                    // resumed in onRequestPermissionsResult).
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        String text;
                        intent = null;

                        // Shares a description of the chosen row, not of the playing track; a
                        // missing list or item shows a toast and starts nothing.
                        if (playlist != null) {
                            audioItem = playlist.get(index);
                            if (audioItem != null) {
                                text = describeNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: {
                    // Downloads a non-live cacheable track and plays it once the download ends.
                    // The play request is wrapped as a PendingIntent for the cache service, and
                    // carries a second one that makes the playlist manager load the saved list
                    // first.
                    if (this.playlist != null) {
                        audioItem = this.playlist.get(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode;
                            String title;
                            // Each PendingIntent gets a new request code so it does not match, and
                            // so replace, one created earlier for another track.
                            requestCode = UniqueIdGenerator.next();
                            title = audioItem.title;

                            Intent playIntent = new Intent("com.velsalor.avb.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.velsalor.avb.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.velsalor.avb.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                playIntent.putExtra("com.velsalor.avb.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            playIntent.putExtra("com.velsalor.avb.extra.PLAYLIST_MANAGER_PREFIX", Audio507571_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.velsalor.avb.extra.TITLE", title);
                            }
                            intent = Audio507571_PlaylistManager.createLoadIntent(this, "Audio507571_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this, UniqueIdGenerator.next(), intent, 0);
                            playIntent.putExtra("com.velsalor.avb.extra.PLAYLIST_LOAD_INTENT", pi);
                            pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to it as a started-service intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    intent = new Intent("com.velsalor.avb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velsalor.avb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.velsalor.avb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velsalor.avb.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                eventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Queues a download only, with autoplay off, under the same cacheable and
                    // not-live conditions.
                    if (this.playlist != null) {
                        audioItem = this.playlist.get(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.velsalor.avb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velsalor.avb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velsalor.avb.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; with none the choice does nothing.
                    if (this.playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = this.playlist.get(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrackAt(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pausing applies only when the player holds this list and the row is its
                    // current track; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistVersion = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stops the player under the same rule as pause: same list and current row
                    // only.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistVersion = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        // Restarting seeks the player to 0 only for the current track; other items
                        // just get their cache progress reset. The list redraws when either
                        // happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistVersion = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            dirty = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                dirty = true;
                            }
                        }
                        if (dirty) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        // Removes the cached copy of the row, directly or through a
                        // started-service intent when the cache service is not bound.
                        audioItem = playlist.get(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.velsalor.avb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velsalor.avb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    // Shows the progress dialog; onPrepareDialog picks the fetcher for the stored
                    // item and starts it.
                    if (playlist != null) {
                        audioItem = playlist.get(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Ends a details fetch and shows the result. The state is cleared at once, while dialog
     * changes are posted to the handler so they run on its thread. Missing metadata gives the
     * item's title alone; otherwise the stream title is appended and a block of listener and
     * bitrate lines is built.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             public void run() {
                                 removeDialog(3);
                                 if (metadata == null || metadata == StreamMetadata.none()) {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 } else {
                                     String nl = System.getProperty("line.separator");
                                     // With item title "Radio" and stream title "News", the title
                                     // becomes "Radio", two line separators, then "News"; an empty
                                     // stream title leaves just "Radio".
                                     trackInfoTitle = metadata.getStreamTitle().length() > 0 ? (item.title + nl + nl + metadata.getStreamTitle()) : item.title;
                                     // Status 0 reads as offline and any other value as online,
                                     // followed by current and unique listeners, peak, maximum and
                                     // bitrate, one per line.
                                     trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                                 }
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 // A new dialog starts at the top; only a restored one scrolls
                                 // back to the saved offset.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isNewBadHtml(item.uri);
                             }
                         }
            );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saves the first fully visible row so the list reopens at the same place.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        blinkTimer.stop();
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio507571_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistRefresh(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player and cache services and registers the three local receivers; onStop undoes
     * each. The flag and null checks keep a repeated onStart from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before the bind completes, so another onStart or playTrackAt in
        // the meantime does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velsalor.avb.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velsalor.avb.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether the bind was accepted, so a refused bind leaves
            // cacheBound false and is tried again at the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsalor.avb.broadcast.STATE_CHANGED");
            filter.addAction("com.velsalor.avb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velsalor.avb.broadcast.POSITION_CHANGED");
            filter.addAction("com.velsalor.avb.broadcast.TRACK_CHANGED");
            filter.addAction("com.velsalor.avb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsalor.avb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velsalor.avb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager broadcasts: loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the player connects this shows the idle state; onServiceConnected runs it again
        // with the service.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio507571_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, since bindService registered the
        // connection either way.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next start look them up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507571_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
                        ensureStoragePermission(permissionRequestCode, permissionRequestIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Creates the adapter on first use and swaps the list in later, restores the saved scroll
     * position, then applies any pending autoplay once a list and the player are both present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio507571));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) a;
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // A track requested by the intent wins and is consumed whether or not it plays; it starts
        // only if the player is stopped, or paused on another list, since && binds tighter than
        // ||. A player paused on this list is left for the user to resume.
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !same) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (autoPlayOnLoad) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            } else {
                // Without an autoplay request nothing else is done; autoPlayOnLoad is unchanged
                // here.
                return;
            }
        }
        autoPlayOnLoad = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty or not yet laid out list, is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are stored beside the scroll position;
                        // commit writes synchronously.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Resolves the mode from the saved preference, then the screen's list, then the player, then
     * SEQUENTIAL. savedShuffleMode returns its default when the key is absent, so the later
     * fallbacks apply only when it returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as the shuffle lookup, ending at OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL; setShuffleMode writes names with
     * name(), so they parse back with valueOf.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.velsalor.avb.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Reads the stored repeat name, defaulting to OFF, written by setRepeatMode.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.velsalor.avb.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Registers an expander holding the name and current modes with the manager, then passes the
     * resource array ids so the service fills the list and saves it afterwards. The result arrives
     * as PLAYLIST_EXPANDED and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velsalor.avb.Audio507571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507571_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio507571/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio507571_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507571_track_files);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507571_track_titles);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507571_track_descriptions);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507571_track_types);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", "Audio507571_playlist.json");
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The list is handed to the manager through a static setter before the save request starts, so
     * the service saves this object to the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velsalor.avb.Audio507571.PlaylistManager.action.SAVE", null, this, Audio507571_PlaylistManager.class);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", "Audio507571_playlist.json");
        Audio507571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void requestPlaylistRefresh(long maxAgeMillis) {
        Intent intent = new Intent("com.velsalor.avb.Audio507571.PlaylistManager.action.LOAD", null, this, Audio507571_PlaylistManager.class);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", "Audio507571_playlist.json");
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Attaches the progress view to the refresh item, or records the request when the menu item
     * does not exist yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and clears any waiting request, so a menu built later does not
     * start a spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Show Now Playing information of current track
    private void updatePlaybackUi() {
        // The seek bar is live only while the player holds this screen's list; otherwise every
        // control is reset to the idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none was shown, or when it shows the
                    // no-track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Removing first keeps a single pending updater however often this method
                        // runs.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the player holds this list;
                        // programmatic progress updates never feed back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while playing this screen's list; otherwise play is shown.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the player holds this screen's list, whatever its play state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for a non-empty name whose file exists in the cache service's directory; an
     * unbound service gives false.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Builds share text from an item: with title "T", artist "A" and year "Y" it gives "T (A, Y)";
     * album alone gives "T (B)" for album "B"; a remote item gets its URI appended. With no title
     * the URI is used, and the result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = name + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = name;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistVersion = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velsalor.avb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velsalor.avb.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.movePrevious();
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes and confirms the new mode in a toast.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each
                    // step in a toast.
                    Playlist.RepeatMode mode = currentRepeatMode();
                    String toastMessage;
                    switch (mode) {
                        case OFF: {
                            toastMessage = getString(R.string.repeating_current_song);
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, toastMessage);
                            break;
                        }
                        case ONE_TRACK: {
                            toastMessage = getString(R.string.repeating_all_songs);
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, toastMessage);
                            break;
                        }
                        case ALL_TRACKS: {
                            toastMessage = getString(R.string.repeat_is_off);
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, toastMessage);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the row, then, if the adapter has an item there and the player is known, gives the
     * player this list and starts that index. Clearing trackTitleView makes updatePlaybackUi
     * rewrite the title; when unbound, the play intent is also used to bind again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        PlaylistAdapter pa = (a != null) ? (PlaylistAdapter) a : null;
        AudioItem item = pa != null ? pa.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistVersion = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velsalor.avb.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the mode to this list and to the player's list; the player's list is reshuffled only
     * when it differs in tracks from this list. The mode is saved as the preference read by
     * currentShuffleMode and the indicator updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameTracks(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.velsalor.avb.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the player and this list, repaints the indicator and saves the mode for
     * currentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.velsalor.avb.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the current icon with the primary colour; any other mode resets the
     * icon and uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {
                case SHUFFLE: {
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the primary
     * colour; OFF and any other mode use the plain icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = DeviceUtils.getAttrColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * group is the menu group (1 ringtone, 2 notification, 3 alarm) and index is the playlist
     * position. permissionRequestCode holds the group, which is also the permission request code,
     * and permissionRequestIndex holds the position until the flow ends.
     */
    private void ensureStoragePermission(int group, int index) {
        permissionRequestCode = group;
        permissionRequestIndex = index;
        // When not yet granted and a rationale is due, the user confirms first; otherwise the
        // system request starts at once. Either way the answer comes back in
        // onRequestPermissionsResult under the group as request code.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio507571.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Already granted: the sound is set now and the pending request cleared.
            switch (group) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(text);
            statusToast.show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts. Broadcasts are ignored unless the player holds
     * this screen's list, so another list's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter a;

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.velsalor.avb.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;

                stateString = intent.getStringExtra("com.velsalor.avb.extra.STATE");
                intent.getIntExtra("com.velsalor.avb.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by name into AudioService.State; after any state
                // change the list is redrawn so rows show the new state.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused makes the current time blink. Every other state stops the blink
                    // through stopTimeBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A shown title is cleared on stop, while the no-track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.velsalor.avb.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    // Position updates are skipped while no seek bar is cached.
                    seekPosition = intent.getIntExtra("com.velsalor.avb.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velsalor.avb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying;
                nowPlaying = intent.getStringExtra("com.velsalor.avb.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder; a non-empty one is blanked when
                // the player is stopped and a real title is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.velsalor.avb.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velsalor.avb.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.velsalor.avb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Stores the text as statusText even when the title view is missing, so later checks and saved
     * state see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending group and index, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, and any other answer clears the
     * request.
     */
    private void requestWriteSettingsPermission(int group, int index) {
        permissionRequestCode = group;
        permissionRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velsalor.avb"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index with an item, not a
     * live stream, and a phone for ringtones; each failure shows its own toast. Otherwise
     * SetRingtoneService is started with the item, the list folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.get(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velsalor.avb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velsalor.avb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velsalor.avb.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other type.
     */
    private String getSoundTypeName(int type) {
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringResId);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        Audio507571 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policies are read once per run, so a change during the loop applies only to
                // the next sync.
                boolean cacheNow = NetworkSettings.isCachingAllowed();
                boolean downloadNow = NetworkSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With a different list in the player no item is current, so the none item
                    // stands in and every item compares unequal.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.none();
                    final int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.get(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean itemIsCurrentTrack = ai.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses that mark when caching is not
                                // allowed now or its file is gone; for example a file deleted
                                // outside the app turns the row back to not cached.
                                if (cacheItem.cached) {
                                    if (!(cacheNow && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // Set to not cached
                                        activity.audioCacheService.setAvailable(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheNow && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads resume when downloading is allowed, and play or
                                // stream marks left on tracks that are not current are turned into
                                // STOPPED.
                                if (downloadNow && status == CacheItem.CacheStatus.QUEUED) {
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(ai.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!sameList || !itemIsCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's record follows the player: streaming, playing or
                            // paused; in any other player state the record is left as it is.
                            if (sameList && itemIsCurrentTrack) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the availability checks run; play states are left
                    // unchanged.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.get(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheNow && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Set to not cached
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheNow && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean dirty;

            dirty = (Boolean) result;
            // A cancelled run or one that changed nothing leaves the list as it is.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velsalor.avb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velsalor.avb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists replace the screen's list, take the
     * current modes and are synced to the player; a list that could not be loaded starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.ShuffleMode mode;
            Playlist.RepeatMode repeatMode;

            String action = intent.getAction();
            if ("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the player gets the new list only if it had
                // none or held the old one.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = currentRepeatMode();
                mode = currentShuffleMode();
                Playlist loaded = Audio507571_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Modes captured above are copied onto the new object, since a loaded file may
                    // carry other values.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Saving again records the modes just applied.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistVersion = 0;
                    }
                    updatePlaybackUi();
                    // A player paused on this list restarts the blink, as the updated controls
                    // would otherwise show a steady time.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, without saving, since expandPlaylist asks the
                // manager to save after expanding; the spinner stops either way.
                boolean autoplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = currentRepeatMode();
                mode = currentShuffleMode();
                Playlist expanded = Audio507571_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistVersion = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velsalor.avb.Audio507571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the spinner; other statuses
                // are ignored.
                String statusName = intent.getStringExtra("com.velsalor.avb.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field before calling, so the identity check
        // compares the player's list with the new one. A list the player treats as different is
        // not handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.resetState();
                if (!p.isIdentical(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept when the new list has the same item there;
                    // otherwise the playing item is looked up, then its URI. For example, a track
                    // at index 3 that is now at 5 leaves the new list at 5; with no match the
                    // index is left alone.
                    int index = p.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state so rows show the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistVersion = 0;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * This stops the blink timer and leaves the current time visible. It needs
     * both the timer and the time view, and the view is only looked up once setCurrentTime has
     * run.
     */
    private void stopTimeBlink() {
        // Stops the timer and shows the time again; the view exists only after setCurrentTime has
        // run once.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-null only while registered, between onStart and onStop; the null checks there rely on
     * this.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        AudioItem ai;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        ai = playlist.get(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * serviceBinding covers the time between bindService and the connection callback; serviceBound
     * is true once connected.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the reference held by its LocalBinder.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // An empty player gets this list; a player holding the same list lends its object to
            // this screen and adapter, so both share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistVersion = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playlistVersion = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        PlaylistAdapter pa = (a != null) ? (PlaylistAdapter) a : null;
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    }
                }
                // A track requested by the intent plays here when the list existed before the
                // player connected; the request is consumed so refreshAdapter does not repeat it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
            Playlist.ShuffleMode mode = currentShuffleMode();
            updateShuffleIndicator(mode);
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service field keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The index and cache file names are set as soon as the service connects; then its records
        // are reconciled with the playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.selectCache("Audio507571_cache.dat");
            // The new task replaces the reference to any earlier one; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio507571.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceState = null;
        }
    };

    private CacheState serviceState;

    /**
     * -1 means no track requested; refreshAdapter and onServiceConnected reset it after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Load-time autoplay flag; onCreate sets it false, and refreshAdapter and onServiceConnected
     * play track 0 when it is true.
     */
    private boolean autoPlayOnLoad;

    /**
     * Each tick sets the time view to the stored visibility and then flips it, so the time flashes
     * while paused; ticks before the view exists do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            int visibility;

            if (currentTimeView != null) {
                visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself each second only while the player is playing; updatePlaybackUi starts it
     * and removes any pending copy first.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on its thread; dialog changes from showTrackInfo and fetch
     * failures are posted here.
     */
    private final Handler handler = new Handler();

}
