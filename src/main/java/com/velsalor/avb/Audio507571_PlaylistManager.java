/*
 * Runs playlist loading, expansion from resource string arrays, and saving on the IntentService
 * worker thread, one queued intent at a time. Each step moves through PlaylistStatus values.
 * setStatus keeps each value in a field and writes it to private SharedPreferences, so the static
 * is* queries can read progress from any Context without a service instance. Outcomes go out as
 * local broadcasts whose action is getActionPrefix() plus a suffix, with filename, playlist id or
 * status extras. A loaded or expanded playlist is kept in the static currentPlaylist, which expand
 * and save then take as input. A cancel intent is handled on the calling thread in onStartCommand,
 * where it flags the running loader or expander.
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

/**
 * Manages loading, expanding and saving of playlists.
 * Use an intent created using {@link #createLoadIntent(android.content.Context, String)} to
 * initiate loading of a playlist.
 * <br/><br/>
 * Results are sent as local broadcasts whose actions start with {@link #getActionPrefix()}.
 * <br/><br/>
 * A cancel intent stops the current loading or expanding operation and stops the service.
 * <br/><br/>
 * This service remembers the last playlist that was loaded or expanded successfully,
 * which can be accessed using {@link #getCurrentPlaylist()}.
 */
public class Audio507571_PlaylistManager extends IntentService
{
	
	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD =
			"com.velsalor.avb.Audio507571.PlaylistManager.action.LOAD";
	
	/**
	 * Preferences file holding the persisted status under KEY_STATUS; putStatus and the static
	 * getStatus share this name, so both see the same value.
	 */
	private static final String PREFS_NAME =
			"com.velsalor.avb.Audio507571.PlaylistManager";
	/**
	 * Obtained in onCreate; every broadcast helper uses it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Expands the current playlist from resource arrays and saves it (if specified).
	 */
	private static final String ACTION_EXPAND =
			"com.velsalor.avb.Audio507571.PlaylistManager.action.EXPAND";
	
	/**
	 * Saves a playlist.
	 */
	private static final String ACTION_SAVE =
			"com.velsalor.avb.Audio507571.PlaylistManager.action.SAVE";
	
	/**
	 * Cancels the current operation and stops the service.
	 */
	private static final String ACTION_CANCEL =
			"com.velsalor.avb.Audio507571.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than building keys from getActionPrefix().
	 */
	private static final String EXTRA_FILENAME =
			"com.velsalor.avb.PlaylistManager.extra.FILENAME";
	
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.velsalor.avb.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The four resource-array extras are read with a default of 0 when absent and passed straight
	 * to Resources.getStringArray.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.velsalor.avb.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.velsalor.avb.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.velsalor.avb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.velsalor.avb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.velsalor.avb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.velsalor.avb.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS =
			"com.velsalor.avb.PlaylistManager.extra.STATUS";
	
	// Broadcast action suffixes, appended to getActionPrefix()
	private static final String PLAYLIST_LOADED_ACTION = "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading yields no playlist without being cancelled; its EXTRA_STATUS lets a
	 * receiver tell, for example, STALE from NOT_FOUND.
	 */
	private static final String PLAYLIST_NOT_LOADED_ACTION = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_ACTION = "broadcast.ERROR";
	
	/**
	 * Written on the worker thread but read on the main thread in onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also stores its save loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a service instance and is shared with other components through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent; the load and expand paths check it around their
	 * work.
	 */
	private volatile boolean cancelled;
	
	
	public Audio507571_PlaylistManager()
	{
		super("Audio507571_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, so the file is read whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio507571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set explicitly because onHandleIntent falls back to a one-day maximum when this extra is
		// missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Staleness
	 * and the two errors leave their reason in status. Cancel and loader failure leave status
	 * untouched for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null)
		{
			try
			{
				// Captured before open, so the time spent opening does not count toward the file's
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				
				// Example: with maxAge 86400000 and a timestamp two days old, fileAge is
				// 172800000, which exceeds maxAge, so the playlist is STALE and never read. A
				// negative age, from a timestamp ahead of the clock, is also treated as stale.
				long fileAge = currentTimeMillis - loader.timestamp;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.read(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last setStatus from any instance, and returns
	 * UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Returns the common prefix of the actions and broadcast actions of this service.
	 */
	public static String getActionPrefix()
	{
		return "com.velsalor.avb.Audio507571.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private static final String KEY_STATUS = "STATUS";
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename. If either is missing, or an
	 * IOException occurs, it ends in ERROR_SAVING with an error broadcast carrying the filename,
	 * which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the field; onDestroy leaves it alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the shared error handling below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Every status change goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not flagged, so destroying the service does not interrupt a
		// write. A pending or running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
				expander.cancel();
		
		super.onDestroy();
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error together with the current status.
	 * @param filename file name, or null if none is known
	 * @param playlistId playlist id, or null if none is known
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onHandleIntent runs intents one at a time, so a cancel handled there would wait behind
		// the operation it targets; handling it here reaches the current loader or expander at
		// once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The superclass still queues the cancel intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String actionName = intent.getAction();
			if (ACTION_LOAD.equals(actionName))
			{
				// Set before validation, so isLoadingOrExpanding reports the work immediately.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence: even a successfully read playlist is dropped and
				// CANCELLED_LOADING is reported.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(getActionPrefix() + PLAYLIST_LOADED_ACTION);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = playlist;
						
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_ACTION);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING; after a loader failure it is still LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(actionName))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the current playlist; if there is none, ERROR_EXPANDING is
				// broadcast without an id.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Kept because playlist is later replaced by the expanded one or by null,
					// while error broadcasts must still name the original id.
					String oldPlaylistId = playlist.id;
					final Playlist originalPlaylist = playlist;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename passes this check and
					// makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Catches a cancel that arrived before this intent was handled, before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while tracks are being added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								
								// Copies the remaining metadata so the rebuilt playlist keeps it;
								// the id and name go through the constructor.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					
					// Catches a cancel that happened during addTracks or build.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, while currentPlaylist
						// becomes the expanded one just below.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + PLAYLIST_EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(actionName))
			{
				// Ends in ERROR_SAVING when currentPlaylist is null, because savePlaylist rejects
				// a null playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(actionName))
			{
				// Handled in onStartCommand.
			}
		}
	}
}
