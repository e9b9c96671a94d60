/*
 * Keeps a map of audio URLs to locally cached files and coordinates four helper services
 * (downloader, saver, loader, updater) through in-process local broadcasts. Requests arrive as
 * start intents or direct calls from bound clients. Download requests go to FileDownloader, whose
 * replies update the current map, are rebroadcast and lower a foreground download count. The
 * current map belongs to the cache file named by currentFile and is shared with the helpers
 * through a static name-to-map registry. Item changes stamp lastChangeTime, and unsaved changes
 * are written through AudioCacheSaver when the download count reaches zero, on destroy or on
 * request.
 */
package com.mivorio.dev781143.app1014473;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev781143.app1014473.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a ServiceBinder wrapping this instance and call its public final methods
 * directly. Other components send start intents carrying the ACTION_ constants below.
 */
public class AudioCacheService extends Service implements CacheBinding {
	/*
	 * Actions that can be sent to this service via an Intent
	 */
	public static final String ACTION_START = "com.mivorio.dev781143.app1014473.AudioCache.action.START";
	/**
	 * ACTION_SAVE_CACHE and ACTION_LOAD_CACHE read EXTRA_FILENAME and fall back to currentFile
	 * when it is missing or empty.
	 */
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev781143.app1014473.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev781143.app1014473.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev781143.app1014473.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev781143.app1014473.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev781143.app1014473.AudioCache.action.DELETE";

	/*
	 * Actions that are broadcast from this service
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process with a matching filter get it.
	 */
	public static final String BROADCAST_LOADED = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.AudioCache.broadcast.ERROR";

	/**
	 * These extra keys are used both in intents sent to the helper services and in reading their
	 * replies, so a key must match on both sides.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev781143.app1014473.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev781143.app1014473.extra.TO_PATH";
	public static final String EXTRA_STATUS = "com.mivorio.dev781143.app1014473.extra.STATUS";
	public static final String EXTRA_FILE = "com.mivorio.dev781143.app1014473.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1014473.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1014473.extra.FILENAME";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev781143.app1014473.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev781143.app1014473.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev781143.app1014473.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev781143.app1014473.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev781143.app1014473.extra.PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev781143.app1014473.extra.AUTOPLAY";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev781143.app1014473.extra.TIMESTAMP";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev781143.app1014473.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev781143.app1014473.extra.OVERWRITE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev781143.app1014473.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev781143.app1014473.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev781143.app1014473.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev781143.app1014473.extra.TOTAL_BYTES";

	/*
	 * Actions and broadcasts of the helper services
	 */
	private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev781143.app1014473.FileDownloader.action.CANCEL";
	/**
	 * onCreate registers one receiver per helper for exactly these broadcast actions, and each
	 * receiver's onReceive branches on the same constants.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.ERROR";
	private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev781143.app1014473.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.AudioCacheSaver.broadcast.ERROR";
	private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.ERROR";
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_BROADCAST_SAVED = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Optional second listener that itemListener calls after each status broadcast when it is
	 * non-null.
	 */
	private StatusListener statusListener;
	/**
	 * Name of the cache file the current map belongs to; empty until a file is chosen.
	 * enqueueDownload sends it with each request so replies can be matched back to it.
	 */
	private String currentFile = "";
	/**
	 * File whose load waits for a save in flight; each saver outcome starts its loader and then
	 * clears it.
	 */
	private String pendingFile = "";
	/**
	 * URLs counted in activeDownloadCount. Created lazily and set back to null when emptied, so
	 * every reader checks for null first.
	 */
	private Set<String> queuedUrls;
	/**
	 * isChanged compares these two stamps. Example: a change at 1000 and a save reply at 1500 mean
	 * nothing is unsaved; a further change at 1600 makes isChanged true again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the save in flight. startSaver refuses a second save of the same name until the
	 * saver replies, and saver replies for any other name are ignored.
	 */
	private String pendingSaveName;
	/**
	 * Name of the ordinary load in flight; merge loads never set it.
	 */
	private String pendingLoadName;
	/**
	 * Registered in onCreate only while null, which prevents a second registration, and
	 * unregistered in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Prefix of a per-file boolean flag: mergeCacheFile skips a file whose flag is set.
	 */
	private static final String KEY_NOTFOUND = "notfound_";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Built once and reused, so each progress update changes the same builder rather than creating
	 * a new one.
	 */
	private NotificationCompat.Builder builder;
	private NotificationManager notificationManager;

	/**
	 * Number of download requests holding the foreground notification. enqueueDownload raises it,
	 * and each terminal outcome for a counted URL lowers it.
	 */
	private int activeDownloadCount;

	/**
	 * Static, so the registry outlives any one service instance. It is a ConcurrentHashMap, so
	 * reads and writes from other threads need no extra locking.
	 */
	private static Map<String,AudioCacheMap> caches;

	/**
	 * Assigned first in onCreate; every broadcast helper and itemListener send through it.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Attached to each map the service adopts; reports a deletion done by the map itself as
	 * DELETED, or as an error message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (key, path, isSuccess) -> {
		if (isSuccess) {
			broadcastDeleted(key, path);
		} else {
			broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created at field initialisation with deleteListener; onCreate replaces it if it is null or
	 * AudioCacheMap.EMPTY and then attaches itemListener.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Each item status change stamps lastChangeTime, so isChanged becomes true. It then
	 * rebroadcasts the change, using the state's enum name as the status text.
	 */
	private StatusListener itemListener = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();
		Intent i = new Intent();
		i.setAction(BROADCAST_STATUS_CHANGE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(i);
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Null or empty names are ignored. A null map removes the name's entry, and the registry is
	 * created on the first put.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) { 
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (cache != null) {
			caches.put(filename, cache);
		} else {
			caches.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name or before anything has been put.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0) { return null; }
		if (caches == null) { return null; }
		return caches.get(filename);
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save reply
	 * counts as saved.
	 */
	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFile. When currentFile is empty, startSaver returns without saving.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			saveCache(currentFile);
		}
	}

	/**
	 * Loaded and cancelled broadcasts name the cache file in EXTRA_FILENAME, while the error
	 * broadcasts below use EXTRA_FILE.
	 */
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastFailure(String filename, String message) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		i.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Downloaded and deleted broadcasts carry the URL key in EXTRA_FROM_URI and the local path in
	 * EXTRA_TO_PATH.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, key);
		i.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries an empty file name and no EXTRA_ERROR_MESSAGE, so receivers read a null message.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String key, String path) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, key);
		i.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Mark an audio file name as 'not found' so we don't keep trying to handle it
	 *
	 * @param context Service context.
	 * @param filename Name of file to be marked as 'not found.'
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		// The key is the prefix followed by the file name, so each file gets its own flag;
		// mergeCacheFile reads the same key. apply writes the change in the background.
		editor.putBoolean(KEY_NOTFOUND + filename, true);
		editor.apply();
	}

	/**
	 * Every outcome first checks that the reply names pendingSaveName, which drops stale replies.
	 * It then clears that name and starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(pendingSaveName)) {
					return;
				}
				// Stamped on receipt of the reply, which clears isChanged for every change stamped
				// before this moment.
				lastSaveTime = System.currentTimeMillis();
				Intent i = new Intent();
				i.setAction(BROADCAST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				pendingSaveName = "";
				// pendingSaveName is already cleared here, so startLoader is not blocked by the
				// finished save.
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(pendingSaveName)) {
					return;
				}
				broadcastCancelled(filename);
				pendingSaveName = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
				}
			} else if (SAVER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(pendingSaveName)) {
					return;
				}
				// The error broadcast carries no file name, unlike the cancelled one above.
				broadcastError();
				pendingSaveName = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * EXTRA_MERGE_AND_DELETE separates two modes. A plain load is accepted only for currentFile. A
	 * merge load folds another file's map into the current entries, and the other file is then
	 * deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0) {
					return;
				}
				// The loader is expected to have registered the loaded map under its file name,
				// which getCache reads below.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// Merging the current file into itself is skipped.
					if (filename.equals(currentFile)) {
						return;
					}
					AudioCacheMap otherMap = AudioCacheService.getCache(filename);
					if (otherMap == null) {
						return;
					}
					// The listeners move to the other map first, so its later changes are
					// broadcast and its deletions reported. The current entries are then merged
					// into it, unless it is the same map.
					otherMap.deleteListener = deleteListener;
					otherMap.itemListener = itemListener;
					if (otherMap != cache && cache != null) {
						otherMap.mergeFrom(cache);
					}
					// The merged map becomes current and is registered under currentFile, not
					// under the merged file's name.
					cache = otherMap;
					// Store the merged cache under the current file name
					putCache(currentFile, cache);

					// Delete the cache file in a background thread 

					File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
					// getFileStreamPath resolves the name inside the app's private files
					// directory. The delete runs on a worker task with an empty callback, so its
					// result is not reported.
					final String path = cacheFile.getAbsolutePath();
					if (cacheFile.exists()) {
						FileDeleteTask task = new FileDeleteTask(
							isSuccess -> {
							}
						);
						task.execute(path);
					}
					/*
					 * We mark caches as not found so we won't try to load them again.
					 */
					markNotFound(AudioCacheService.this, filename);
					
					/*
					 * Remove the merged file's cache from the static map of all
					 * audio caches.
					 */
					if (caches != null) {
						// Drops the registry entry under the merged name, so the merged map stays
						// reachable only under currentFile.
						caches.remove(filename);
					}
					// Stamping a change marks the merged result as unsaved, so it is saved when
					// the download count reaches zero, on destroy or on a save request.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
				} else {
					// A load finishing for a file that is no longer current is dropped.
					if (!filename.equals(currentFile)) {
						return;
					}
					// With merging on, the map the loader registered is adopted, and entries added
					// to the current map while the load ran are merged into it.
					switchCache(filename, true);
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// pendingLoadName is cleared only on this plain-load path.
					pendingLoadName = "";
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(pendingLoadName)) {
					return;
				}
				broadcastCancelled(filename);
				pendingLoadName = "";
			} else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(pendingLoadName)) {
					return;
				}
				broadcastError();
				pendingLoadName = "";
			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A failed merge load is ignored and the file is not flagged, so a later
				// mergeCacheFile call requests it again.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					return;
				}
				if (filename == null || !filename.equals(pendingLoadName)) {
					return;
				}
				broadcastError();
				pendingLoadName = "";
			}
		}
	}

	/*
	 * Receives progress and result broadcasts from FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A reply belongs to the current file when its EXTRA_AUDIO_CACHE_FILENAME equals
			// currentFile. Replies for other files still update this map when it already holds the
			// URL as downloaded.
			final String action = intent.getAction();
			boolean isCurrentFile = false;
			String broadcastFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (broadcastFile != null && broadcastFile.equals(currentFile)) {
				isCurrentFile = true;
			}
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url == null || url.length() <= 0) {
					return;
				}
				// Replies for another file whose URL this map does not hold as downloaded are
				// ignored.
				if (!isCurrentFile && !cache.isDownloaded(url)) { return; }

				final String path = intent.getStringExtra(EXTRA_TO_PATH);

				cache.setStatus(url, CacheState.DOWNLOADING);
				// Adding to a set means a URL reported again is not counted twice.
				markQueued(url);
				Intent i = new Intent();
				i.setAction(BROADCAST_DOWNLOADING);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FROM_URI, url);
				i.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(i);
			}
			// Two independent steps follow: update this map if the URL belongs to it, then forward
			// to the updater if the reply is for another file. Both run for another file's URL
			// that this map holds as downloaded.
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url == null || url.length() <= 0) {
					return;
				}
				if (isCurrentFile || cache.isDownloaded(url)) {
					final String path = intent.getStringExtra(EXTRA_TO_PATH);

					cache.setDownloadFlag(url, true);
					cache.setStatus(url, CacheState.DOWNLOADED);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// The autoplay target no longer exists
							}
						}
					}
					// Computed before the URL is removed from queuedUrls, because isQueued would
					// return false afterwards.
					boolean isDecrement = isCurrentFile || isQueued(url);
					if (queuedUrls != null) {
						queuedUrls.remove(url);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}
					// Broadcast before the count is lowered, because reaching zero triggers a save
					// and removes the notification.
					broadcastDownloaded(url, path);
					if (isDecrement) {
						lowerDownloadCount();
					}
				}
				/*
				 * Downloads that belong to another cache file are handed
				 * to AudioCacheUpdater.
				 */
				if (!isCurrentFile) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// Forwarding needs the file name, URL and path; missing any one ends handling.
					if (broadcastFile == null || broadcastFile.length() <= 0) {
						return;
					}
					if (url == null || url.length() <= 0) {
						return;
					}
					if (path == null || path.length() <= 0) {
						return;
					}
					Intent downloadIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
						null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
					// All of the downloader's extras are copied, then the file name, key and path
					// are set under the names the updater reads. ContextCompat uses
					// startForegroundService from API 26 on and startService before that.
					downloadIntent.putExtras(intent.getExtras());
					downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, broadcastFile);
					downloadIntent.putExtra(AudioCacheService.EXTRA_KEY, url);
					downloadIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
					ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
				}
			} else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				// Progress for an unrelated URL of another file does not update the notification.
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url == null || url.length() <= 0 || (!isCurrentFile && !cache.isDownloaded(url))) {
					return;
				}
				long bytesRead = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
				long contentLength = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
				String path = "";
				String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
				if (destinationPath != null) {
					path = destinationPath;
					// Takes the last path segment, trying '/' and then '\\'. Example:
					// "/a/audio/x.mp3" becomes "x.mp3", and a name with neither separator is shown
					// whole.
					int index = destinationPath.lastIndexOf('/');
					if (index < 0) {
						index = destinationPath.lastIndexOf('\\');
					}
					if (index >= 0) {
						path = destinationPath.substring(index + 1);
					}
				}

				// The longs are cast to int for setProgress, and posting under the foreground
				// notification's id updates that notification in place.
				Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int)contentLength, (int)bytesRead, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				// A download queued before the cache file changed is still counted down here.
				if (url == null || url.length() <= 0 || (!isCurrentFile && !isQueued(url) && !cache.isDownloaded(url))) {
					return;
				}
				// The status changes only if the URL belongs to this map. The count drops only if
				// this service counted the URL. Example: a URL queued before a file switch has its
				// count lowered while its status stays unchanged.
				if (isCurrentFile || cache.isDownloaded(url)) {
					cache.setStatus(url, CacheState.CANCELLED);
				}
				if (isCurrentFile || isQueued(url)) {
					if (queuedUrls != null) {
						queuedUrls.remove(url);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}
					lowerDownloadCount();
				}
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url == null || url.length() <= 0 || (!isCurrentFile && !isQueued(url) && !cache.isDownloaded(url))) {
					return;
				}
				if (isCurrentFile || cache.isDownloaded(url)) {
					cache.setStatus(url, CacheState.ERROR);
				}
				// The downloader's message is forwarded when present; otherwise the generic error
				// broadcast is sent.
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null && message.length() > 0) {
					Intent i = new Intent();
					i.setAction(BROADCAST_ERROR);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_ERROR_MESSAGE, message);
					broadcastManager.sendBroadcast(i);
				} else {
					broadcastError();
				}
				if (isCurrentFile || isQueued(url)) {
					if (queuedUrls != null) {
						queuedUrls.remove(url);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}
					lowerDownloadCount();
				}
			}
		}
	}

	/*
	 * Receives result broadcasts from AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The updater replies for downloads of other cache files. DOWNLOADED is broadcast for
			// every valid key, but the count drops only for URLs in queuedUrls.
			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) {
					return;
				}
				final String path = intent.getStringExtra(EXTRA_PATH);

				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// The autoplay target no longer exists
						}
					}
				}
				if (isQueued(key)) {
					if (queuedUrls != null) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}
					broadcastDownloaded(key, path);
					lowerDownloadCount();
				} else {
					broadcastDownloaded(key, path);
				}
			} else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_KEY);
				// Cancel and error outcomes lower the count only for URLs this service counted.
				if (url == null || url.length() <= 0 || !isQueued(url)) { return; }
				if (queuedUrls != null) {
					queuedUrls.remove(url);
					if (queuedUrls.isEmpty()) {
						queuedUrls = null;
					}
				}
				lowerDownloadCount();
			} else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				final String url = intent.getStringExtra(EXTRA_KEY);
				if (url == null || url.length() <= 0 || !isQueued(url)) {
					return;
				}
				if (queuedUrls != null) {
					queuedUrls.remove(url);
					if (queuedUrls.isEmpty()) {
						queuedUrls = null;
					}
				}
				lowerDownloadCount();
			}
		}
	}

	/**
	 * Always saves the current map, whatever the name, so callers pass the name that map belongs
	 * to.
	 */
	private void saveCache(String filename) {
		// This calls AudioCacheSaver, which actually saves the cache asynchronously
		startSaver(filename, cache);
	}

	private void markQueued(String url) {
		if (queuedUrls == null) {
			queuedUrls = new ArraySet<>();
		}
		queuedUrls.add(url);
	}

	/**
	 * Lowers activeDownloadCount, never below zero; at zero, pending changes are saved and the
	 * notification removed.
	 */
	private void lowerDownloadCount() {
		// Example: with two downloads the count is 2; the first reply takes it to 1, and the
		// second takes it to 0, which saves any changes and removes the notification. An extra
		// decrement at 0 is clamped back to 0.
		activeDownloadCount--;
		if (activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * False until a URL has been marked, and false for null.
	 */
	final boolean isQueued(String url) {
		if (queuedUrls == null) { return false; }
		if (url == null) { return false; }
		return queuedUrls.contains(url);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (builder == null) {
			// Ongoing, alert-once, with no timestamp; later calls change only the content text and
			// progress.
			builder = new NotificationCompat.Builder(getApplicationContext(),
					NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return builder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because every receiver registration below and every broadcast use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// NetworkCheck must be initialised before enqueueDownload and deleteCache ask it for
		// network availability.
		NetworkCheck.init(this);
		// Sets the shared directory for cached audio, under the app cache directory, before any
		// map computes a path.
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
		notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. This one is low importance, hidden on the lock screen,
		// and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel defaultChannel =
					new NotificationChannel(
							NOTIFICATION_CHANNEL_ID,
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			defaultChannel.setShowBadge(false);
			defaultChannel.enableLights(false);
			defaultChannel.enableVibration(false);
			notificationManager.createNotificationChannel(defaultChannel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		// Status changes of the current map go through itemListener, which drives the change stamp
		// and the status broadcasts.
		cache.itemListener = itemListener;

		/*
		 * Set up BroadcastReceiver objects so this service can listen for
		 * interesting broadcasts
		 */

		if (downloaderReceiver == null) {
			// Each filter lists exactly the actions its receiver branches on, plus
			// CATEGORY_DEFAULT, which the helper replies carry.
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Reset on registration so no save is considered in flight.
			pendingSaveName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			pendingLoadName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every branch returns START_NOT_STICKY, so the system does not restart a killed service
		// with a null intent.
		String action = intent.getAction();
		// Only starts the service, so onCreate runs and the receivers are registered.
		if (ACTION_START.equals(action)) {
			return START_NOT_STICKY;
		}
		if (ACTION_SAVE_CACHE.equals(action)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			// Without EXTRA_ONLY_IF_CHANGED the save is unconditional; with it, the save happens
			// only when isChanged is true. An empty name with no current file saves nothing.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
				saveCache(filename);
			}
			return START_NOT_STICKY;
		}
		if (ACTION_LOAD_CACHE.equals(action)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			// A plain load's reply acts only if the file is still currentFile when it arrives.
			startLoader(filename);
			return START_NOT_STICKY;
		}

		if (ACTION_SET_ITEM.equals(action)) {
			// Accepted but not handled
			return START_NOT_STICKY;
		}

		if (ACTION_DOWNLOAD.equals(action)) {
			// The same path bound clients use through enqueueDownload.
			enqueueDownload(
					intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
			);
			return START_NOT_STICKY;
		}
		if (ACTION_DELETE.equals(action)) {
			deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind for later binds instead of onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no helper reply reaches the map after it is
		// detached below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before cache is cleared, because startSaver needs the map and registers it so the
		// saver can still find it.
		saveIfChanged();
		if (cache != null) {
			// The map can stay in the static registry, so its listeners are detached to stop it
			// calling into this destroyed service.
			cache.itemListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) { return; }
		if (cache == null) { return; }
		if (filename.equals(pendingSaveName)) { return; }
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name before the saver starts, because AudioCacheSaver
		// receives only the name. A save already in flight for that name is not repeated.
		putCache(filename, cache);
		intent.putExtra(EXTRA_FILENAME, filename);
		pendingSaveName = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(pendingLoadName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set before starting so the loader's cancel and error replies can be matched; the plain
		// loaded reply instead checks currentFile.
		pendingLoadName = filename;
		startService(intent);

		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	/**
	 * These setters do nothing once the service is destroyed and cache is null.
	 */
	public final void setProgress(String key, int progress) {
		if (cache == null) { return; }
		cache.setProgress(key, progress);
	}

	public final void setStatus(String key, CacheState status) {
		if (cache == null) { return; }
		cache.setStatus(key, status);
	}

	public final void setDownloadFlag(String key, boolean downloaded) {
		if (cache == null) { return; }
		cache.setDownloadFlag(key, downloaded);
	}

	private void switchCache(String filename, boolean mergeCache) {
		/*
		 * Get the cache whose name was passed in. If it exists,
		 * make it the current cache.  Otherwise, create a
		 * new cache with the specified name, start loading it
		 * from its file, and make it the current one.
		 */
		AudioCacheMap newCache = AudioCacheService.getCache(filename);

		if (newCache == null) {
			// When merging, the current entries are kept and taken over by the new file.
			if (!mergeCache || cache == null) {
				cache = new AudioCacheMap(deleteListener);
			}
			cache.itemListener = itemListener;
			putCache(filename, cache);

			startLoader(filename);
		} else {
			// The existing map adopts this service's listeners. It absorbs the current entries
			// only when merging and when the two maps differ.
			newCache.deleteListener = deleteListener;
			newCache.itemListener = itemListener;

			if (mergeCache && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// Set last; loader replies arrive later and are matched against this value.
		currentFile = filename;
	}

	/**
	 * filename must be non-null. Re-selecting the current file does nothing. With no file chosen
	 * yet, the current entries are merged into the new file. Otherwise the old map is registered
	 * and saved under the old name, and the service switches without merging. With no map, it
	 * switches without merging.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (cache != null) {
			if (filename.equals(currentFile)) {
				return;
			}
			if (currentFile == null || currentFile.length() <= 0) {
				switchCache(filename, true);
				return;
			}
			// Keep and save the cache of the file being left
			putCache(currentFile, cache);
			saveCache(currentFile);
		}
		switchCache(filename, false);
	}

	/**
	 * Load another cache file, merge it into the current cache and delete it.
	 *
	 * @param filename Name of the cache file to merge.
	 */
	public final void mergeCacheFile(String filename) {
		// Files flagged not-found and the current file are skipped. The load is started with the
		// merge flag and is not tracked by pendingLoadName.
		if (filename.length() <= 0) {
			return;
		}
		boolean isNotFound = false;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			isNotFound = prefs.getBoolean(KEY_NOTFOUND + filename, false);
		}
		if (!isNotFound && !filename.equals(currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}

	/**
	 * These lookups return false, an empty path or an empty item when no map exists.
	 */
	public final boolean isCached(String key) {
		return cache == null ? false : cache.isCached(key);
	}

	public final boolean isDownloaded(String key) {
		return cache == null ? false : cache.isDownloaded(key);
	}

	/**
	 * Retrieve the cached path of a particular key.
	 */
	public final String getFilePath(String key) {
		return cache == null ? "" : cache.getPath(key);
	}

	public final CacheItem getCacheItem(String key) {
		return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
	}

	/**
	 * An already queued URL returns true at once, before the count is raised, so one URL is never
	 * counted twice.
	 */
	public final boolean enqueueDownload(final String url, final boolean isOverwrite, final boolean isAutoPlay, PendingIntent autoplayIntent) {
		if (isQueued(url)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The count is raised and the foreground notification shown before the arguments are
		// checked; a request that starts no download lowers it again.
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);

		// Missing map or URL undoes the raise and returns false.
		if (cache == null || url == null || url.length() <= 0) {
			lowerDownloadCount();
			return false;
		}
		// Unless overwrite is requested, a cached entry whose file still exists is reported as
		// already in cache, and no download starts.
		if (!isOverwrite) {
			if (cache.isCached(url)) {
				String path = cache.getPath(url);

				/*
				 * The cache entry alone is not enough; the cached file
				 * itself must still exist.
				 */
				if (new File(path).exists()) {
					cache.setStatus(url, CacheState.READY);
					Intent i = new Intent();
					i.setAction(BROADCAST_ALREADY_IN_CACHE);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FROM_URI, url);
					i.putExtra(EXTRA_TO_PATH, path);
					broadcastManager.sendBroadcast(i);
					lowerDownloadCount();
					return true;
				}
			}
		}
		// Without a network the raise is undone and false is returned.
		if (!NetworkCheck.isNetworkAvailable()) {
			lowerDownloadCount();
			return false;
		}
		cache.setStatus(url, CacheState.QUEUED);
		// The directory is created, and the pending path is stored in the map before the request
		// goes out, so the downloader writes where the map expects.
		File dir = new File(cache.getDirectory());
		dir.mkdirs();
		final String pathName = cache.getPendingPath(url);
		cache.setPath(url, pathName);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, isAutoPlay);
		// The current file name is included so the downloader's replies can be matched to the map
		// that requested them.
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		intent.putExtra(EXTRA_OVERWRITE, false);
		// The Accept header asks for audio, and HTML responses are listed as unacceptable.
		ArrayList<String> unacceptableTypes = new ArrayList<>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
		startService(intent);

		// Marked queued so this request's count is lowered when its reply arrives.
		markQueued(url);

		return true;
	}

	/**
	 * Add a URL to the download queue
	 * @param url Complete, fully formed URL of the file
	 * @return True if queued for download or already cached, false otherwise;
	 */
	public final boolean startDownload(String url) {
		// Same as enqueueDownload with no overwrite, no autoplay and no autoplay intent.
		return enqueueDownload(url, false, false, null);
	}

	public final void cancelDownload(String url) {
		if (cache == null || url == null
				|| url.length() <= 0)
		{ return; }
		// Only QUEUED or DOWNLOADING items are cancelled. The count drops when the downloader's
		// cancelled reply arrives, not here.
		CacheState status = cache.getStatus(url);
		if (status == CacheState.QUEUED
				|| status == CacheState.DOWNLOADING)
		{
			final Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL,
					null, this.getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra(EXTRA_FROM_URI, url);
			cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
			startService(cancelIntent);
		}
	}

	public final boolean deleteCache(final String url) {
		// False means nothing was done: no map, no URL, no network or not cached. True for an
		// empty path means nothing needed deleting.
		if (cache == null || url == null || url.length() <= 0) {
			return false;
		}
		if (!NetworkCheck.isNetworkAvailable()) { return false; }
		if (!cache.isCached(url)) { return false; }
		final String path = cache.getPath(url);
		if (path == null || path.length() <= 0) {
			return true;
		}
		File file = new File(path);
		// A file already gone has its downloaded flag cleared at once, with no broadcast.
		if (!file.exists()) {
			cache.setDownloadFlag(url, false);
			cache.setStatus(url, CacheState.READY);
			return true;
		}

		// Do the actual deleting in a worker thread
		FileDeleteTask deleteTask = new FileDeleteTask(
			isSuccess -> {
				// cache is read when the task reports, so the flag is cleared on whichever map is
				// current at that moment (none once the service is destroyed).
				if (isSuccess) {
					if (cache != null) {
						cache.setDownloadFlag(url, false);
						cache.setStatus(url,  CacheState.READY);
					}
					broadcastDeleted(url, path);
				} else {
					broadcastFailure(url, getString(R.string.unable_to_delete_file, path));
				}
			});
		deleteTask.execute(path);

		// True means the delete was started, not that it succeeded; the outcome arrives as a
		// deleted or error broadcast.
		return true;
	}
}
