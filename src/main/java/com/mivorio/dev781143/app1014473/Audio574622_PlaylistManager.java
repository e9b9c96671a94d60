/*
 * Runs playlist load, expand, save and cancel requests as an IntentService and reports each
 * outcome through local broadcasts. Work intents run one at a time on the worker thread in
 * onHandleIntent, while cancel takes effect at once in onStartCommand on the main thread. The two
 * threads share the volatile loader, expander, cancelled and status fields. Every status change is
 * also committed to shared preferences, so the static isLoading, isSaving and isExpanding queries
 * can read it through any context without a service instance. The static currentPlaylist is what
 * expand and save work on, and a successful load or expand replaces it.
 */
package com.mivorio.dev781143.app1014473;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574622_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from getActionPrefix during static initialisation, so
	 * the intents created here and the receivers elsewhere must use the same prefix.
	 */
	private static final String PL_LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String PL_SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String PL_EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String PL_CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	private static final String PL_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PL_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PL_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PL_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PL_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key that hold the last status name written by setStatus and read by
	 * readStatus.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev781143.app1014473.Audio574622.PlaylistManager";
	private static final String SHARED_PREFS_PLAYLIST_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy set cancel flags on the main
	 * thread while onHandleIntent may be using the same objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance. Expand and save read it, and a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist skip its staleness check, which overrides the one-day
		// default that onHandleIntent applies when this extra is absent.
		Intent intent = new Intent(PL_LOAD_ACTION, null, context, Audio574622_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev781143.app1014473.Audio574622.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * @param filename the playlist file
	 * @param maxAgeMillisecs maximum accepted age of the file, 0 or less to accept any age
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Loading only continues when the loader is neither cancelled nor finished after start;
		// otherwise the status becomes ERROR_LOADING.
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		try
		{
			long currentTime = System.currentTimeMillis();
			loader.start(this, filename);
			if(!loader.isCancelled() && !loader.isFinished())
			{
				// For example, with maxAgeMillisecs of 86400000 and a timestamp two days old, age
				// is 172800000, so the file is STALE and null is returned. A timestamp in the
				// future gives a negative age and is also STALE.
				long age = currentTime - loader.timestamp;

				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// AudioService is told about the playlist here, before onHandleIntent stores it as
				// current and sends the loaded broadcast.
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// Send Playlist to Player for later playing
				AudioService.onPlaylistLoaded(playlist);
			} else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e)
		{
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Every failure path returns null and leaves the reason in status, which onHandleIntent
		// forwards in the not-loaded broadcast.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or an empty or null filename fails at once with ERROR_SAVING, and no
		// loader is created.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. With status at SAVING, onDestroy leaves the save running
		// instead of cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(PL_SAVED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);

		}catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it. The commit is synchronous, so
		// readStatus sees the new value as soon as this returns.
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if(sharedPrefs == null)
			return;

		SharedPreferences.Editor edit = sharedPrefs.edit();
		if(edit == null)
			return;

		edit.putString(SHARED_PREFS_PLAYLIST_STATUS, status.name());
		edit.commit();
	}

	/**
	 * Should be called only if error happen
	 * The status sent is the one set by {@link #setStatus(PlaylistStatus)}
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PL_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each of these queries reads the persisted status, so the answer reflects the last setStatus
	 * call even if the service has been destroyed since then.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if the playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if the playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_PLAYLIST_STATUS))
		{
			// valueOf needs the stored string to be a constant name, which setStatus provides by
			// writing status.name().
			result = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public Audio574622_PlaylistManager()
	{
		super("Audio574622_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcast manager is created here, before any intent is handled, because every
		// handler path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading and/or expanding only
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;

		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;

		if(intent != null)
		{
			action = intent.getAction();

			if(PL_LOAD_ACTION.equals(action))
			{
				// LOADING is persisted before any work starts, so isLoading returns true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 86400000 ms (one day) count as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load because cancel can arrive on the main
					// thread while loadPlaylist is running. Any one of the three flags turns the
					// result into CANCELLED_LOADING.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if(playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PL_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						} else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PL_NOT_LOADED_BROADCAST);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(PL_EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null)
				{
					String playlistId = playlist.playlistId;

					Playlist expandedPlaylist = null;
					// Each ID defaults to 0 when its extra is absent. All four must name string
					// arrays for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(!cancelled)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.baseName);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// These settings are copied so the expanded playlist keeps the
							// storage, source, shuffle and repeat settings of the current one.
							expander.storageKey = playlist.storageKey;
							expander.source = playlist.source;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;

							expandedPlaylist = expander.withEntries(files, titles, descriptions, trackTypes).build();
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}

					// The expander's own cancel flag is checked after build, because
					// onStartCommand may have cancelled it during withEntries or build.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before it becomes current and
						// before the expanded broadcast goes out. An optional save then runs on
						// the same worker thread.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PL_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						broadcastManager.sendBroadcast(expandedIntent);

						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, playlistFile);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(PL_SAVE_ACTION.equals(action))
			{
				// SAVING is set here and again inside savePlaylist, so isSaving is already true
				// before the arguments are checked.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if(PL_CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;

		if(intent != null)
		{
			action = intent.getAction();
			// Cancel is handled here because onHandleIntent only runs queued intents in order, so
			// it would see the cancel only after the current work finished. The cancelled flag
			// stays set for the rest of this instance's life.
			if(PL_CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call queues every intent, including cancel, for onHandleIntent, where the
		// cancel action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
