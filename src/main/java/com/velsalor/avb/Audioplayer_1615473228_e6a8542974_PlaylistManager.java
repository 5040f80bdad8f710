/*
 * Runs playlist work in an IntentService. A load request reads a playlist file. An expand request
 * builds a new playlist from string-array resources on top of the loaded one. A save request
 * writes the loaded playlist to a file. Requests run one at a time on the worker thread, while a
 * cancel request acts at once on the main thread through the volatile loader, expander and flag
 * fields. The static loadedPlaylist carries the result between requests, and every step records a
 * PlaylistStatus in memory and in shared preferences before results go out as local broadcasts.
 */
package com.velsalor.avb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615473228_e6a8542974_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME;
	private static final String ACTION_LOAD;
	private static final String ACTION_EXPAND;
	private static final String ACTION_SAVE;
	private static final String ACTION_CANCEL;
	private static final String EXTRA_FILENAME;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_STATUS;
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String BROADCAST_PLAYLIST_SAVED;
	private static final String BROADCAST_ERROR;
	/**
	 * Holds the last value given to setStatus; error and not-loaded broadcasts report it, while
	 * other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread but read on the main thread by cancel handling and onDestroy,
	 * hence volatile; savePlaylist also reuses this field for the loader that saves.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance that loaded it; expand and save
	 * requests work on whatever it holds.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastMgr;
	static {
		PACKAGE_NAME = "com.velsalor.avb.Audioplayer_1615473228_e6a8542974";
		ACTION_LOAD = getActionPrefix() + "action.LOAD";
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		ACTION_SAVE = getActionPrefix() + "action.SAVE";
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		// Extra keys use a shorter prefix than the actions and broadcasts, so senders and
		// receivers must use these constants rather than rebuild the names.
		EXTRA_FILENAME = "com.velsalor.avb.PlaylistManager."
				+ "extra.FILENAME";
		EXTRA_TITLES_RES_ID = "com.velsalor.avb.PlaylistManager."
				+ "extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = "com.velsalor.avb.PlaylistManager."
				+ "extra.DESCRIPTIONS_RES_ID";
		EXTRA_FILES_RES_ID = "com.velsalor.avb.PlaylistManager."
				+ "extra.FILES_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = "com.velsalor.avb.PlaylistManager."
				+ "extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = "com.velsalor.avb.PlaylistManager."
				+ "extra.SAVE_AFTER_EXPANDING";
		EXTRA_MAX_AGE_MILLISECS = "com.velsalor.avb.PlaylistManager."
				+ "extra.MAX_AGE_MILLISECS";
		EXTRA_PLAYLIST_ID = "com.velsalor.avb.PlaylistManager."
				+ "extra.PLAYLIST_ID";
		EXTRA_STATUS = "com.velsalor.avb.PlaylistManager."
				+ "extra.STATUS";
		BROADCAST_PLAYLIST_LOADED = getActionPrefix()
				+ "broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
				+ "broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
				+ "broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = getActionPrefix()
				+ "broadcast.PLAYLIST_SAVED";
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
		loadedPlaylist = null;
	}
	public static String getActionPrefix() {
		return "com.velsalor.avb.Audioplayer_1615473228_e6a8542974.PlaylistManager.";
	}

	public Audioplayer_1615473228_e6a8542974_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audioplayer_1615473228_e6a8542974_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the manager exists for every broadcast
		// sent later.
		broadcastMgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs queued intents one after another
			// and would only see it after the current load or expand ended; the cancel intent is
			// still queued by super, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, playlists older than one day are rejected as stale;
				// createLoadIntent sends 0, which turns that check off.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty name fails with ERROR_LOADING; when null, the error broadcast
				// carries no file name extra.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				}
				// Checked after loading, so a cancel that arrives while the file is read discards
				// even a playlist read successfully, replacing FRESH with CANCELLED_LOADING.
				if (cancelled
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get only the id; the playlist itself is fetched through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastMgr.sendBroadcast(loadedIntent);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel; the status extra
					// is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader
					// reported failure without throwing.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastMgr.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist from an earlier load, expand or setLoadedPlaylist, expansion
				// fails at once with ERROR_EXPANDING and no ids.
				Playlist source = loadedPlaylist;
				Playlist expanded = null;
				String playlistId;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = source.id;
					// Missing resource-id extras default to 0.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null name passes this test and
					// is then turned away by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id,
									source.name);
							if (expander != null) {
								String files[] = resources
										.getStringArray(filesResId);
								String titles[] = resources
										.getStringArray(titlesResId);
								String descriptions[] = resources
										.getStringArray(descriptionsResId);
								String trackTypes[] = resources
										.getStringArray(trackTypesResId);
								// The expander is built from id and name only, so the other
								// metadata is copied over by hand.
								expander.description = source.description;
								expander.artwork = source.artwork;
								expander.author = source.author;
								expander.category = source.category;
								// The four arrays go to addTracks in files, titles, descriptions,
								// trackTypes order, and build yields the new playlist.
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that reached the expander drops any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(source);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later save request writes the
							// expanded version.
							loadedPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcastMgr.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVED or the saving error.
						if (saveAfterExpanding)
							savePlaylist(expanded, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever playlist is shared right now; null gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
		}
	}

	/**
	 * These helpers let other components check progress without binding, using the status that
	 * setStatus persisted.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return current == PlaylistStatus.LOADING
				|| current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return current == PlaylistStatus.SAVING
				|| current == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return current == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper
				.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 
						MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The field serves this instance's broadcasts, the persisted copy serves readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", 
				MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs
					.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, blocking the worker thread until the status is
				// stored.
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish because the loader field then holds the saving
		// loader; loads and expansions still pending or running are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1615473228_e6a8542974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Max age 0 disables the staleness check, so a file of any age, future-dated included, is
		// read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				Playlist playlist = null;
				loader.open(this, fileName);
				if (loader.isCancelled()) {
					result = null;
				} else if (loader.hasFailed()) {
					result = null;
				} else {
					// a positive max age rejects playlists older than it, or dated in the future
					long age = now - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms ago is over the limit and STALE; one stamped 1,000 ms ahead
					// gives age -1,000 and is STALE too.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist is parsed only after the timestamp check passes, and
					// AudioService hears of it before onHandleIntent looks for a cancel.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					result = playlist;
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist does the writing; storing it in the field lets
			// onDestroy see it, and the SAVING status keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which stage failed and why.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastMgr.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastMgr.sendBroadcast(intent);
	}

}
