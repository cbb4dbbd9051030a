/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The latest loaded or expanded playlist sits
 * in a static field that later expand and save requests work on; with none there, they end in
 * ERROR_EXPANDING or ERROR_SAVING. Every status change is persisted to private shared preferences,
 * so other components can ask through the static checks whether work is under way. A cancel
 * request is caught in onStartCommand, which sets volatile flags and cancels the current
 * serializer or expander that the worker checks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * Shared across service instances. It is set after a successful load or expansion, or through
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Action and broadcast names build on PREFIX and extra keys on EXTRA_PREFIX. PREFS_NAME names
	 * the preferences file that holds the persisted status.
	 */
	private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.Audioplayer_1598811134_83d2b20436.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.PlaylistManager.";
	private static final String PREFS_NAME = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.Audioplayer_1598811134_83d2b20436.PlaylistManager";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static String getPrefix() {
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * without a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = false;
		Status status = readStatus(context);
		if (status == Status.EXPANDING)
			expanding = true;
		return expanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean loadingOrExpanding = false;
		Status status = readStatus(context);
		if (status == Status.LOADING || status == Status.EXPANDING)
			loadingOrExpanding = true;
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean savingOrExpanding = false;
		Status status = readStatus(context);
		if (status == Status.SAVING || status == Status.EXPANDING)
			savingOrExpanding = true;
		return savingOrExpanding;
	}

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and also touched from onStartCommand and onDestroy on the main
	 * thread. cancelled is never cleared within one service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Expander builder;
	private volatile Playlist.Serializer serializer;
	/**
	 * In-memory copy of the latest status, sent as EXTRA_STATUS in broadcasts.
	 */
	private volatile Status status = Status.UNKNOWN;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static Status readStatus(final ContextWrapper context) {
		String name;
		final Status defaultValue = Status.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			name = prefs.getString("STATUS", defaultValue.name());
		else
			return defaultValue;
		// A stored name that matches no Status constant makes valueOf throw
		// IllegalArgumentException.
		return Status.valueOf(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish while status is SAVING; otherwise a pending or running
		// serializer is asked to stop.
		if (this.status != Status.SAVING) {
			if (this.serializer != null && (this.serializer.state == Playlist.Serializer.State.PENDING
					|| this.serializer.state == Playlist.Serializer.State.RUNNING))
				this.serializer.state = Playlist.Serializer.State.CANCELLING;
		}
		if (this.builder != null && (this.builder.state == Playlist.Expander.State.PENDING
				|| this.builder.state == Playlist.Expander.State.RUNNING))
			this.builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(Status.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms. A file whose timestamp is older
				// than that, or lies in the future, is reported as STALE.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the read, so a cancel that arrived meanwhile is reported as
					// CANCELLED_LOADING instead of a result.
					if (this.cancelled || (this.serializer != null && this.serializer.isCancelled())
							|| (this.builder != null && this.builder.isCancelled())) {
						setStatus(Status.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// EXTRA_STATUS tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(Status.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(Status.EXPANDING);
				// Expansion works on the playlist left by the last load or expansion.
				Playlist royaltyFreePlaylist = loadedPlaylist;
				Playlist audioTrackPlaylist = null;
				boolean saveAfterExpanding = false;
				final String playlistId;
				if (royaltyFreePlaylist != null) {
					playlistId = royaltyFreePlaylist.id;
					// Each resource id extra defaults to 0 when absent.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(Status.CANCELLED_EXPANDING);
						broadcastError(null, royaltyFreePlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it during
							// the build.
							this.builder = new Playlist.Expander(royaltyFreePlaylist.id, royaltyFreePlaylist.name);
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							this.builder.title = royaltyFreePlaylist.title;
							this.builder.category = royaltyFreePlaylist.category;
							this.builder.description = royaltyFreePlaylist.description;
							this.builder.version = royaltyFreePlaylist.version;
							audioTrackPlaylist = this.builder.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
					// A build cancelled from the main thread wins over any playlist it returned.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(Status.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (audioTrackPlaylist != null) {
						setStatus(Status.EXPANDED);
						// AudioService receives the expanded playlist. The broadcast that
						// follows replaces loadedPlaylist with it.
						AudioService.onPlaylistExpanded(audioTrackPlaylist);
						broadcastPlaylistExpanded(audioTrackPlaylist);
						if (saveAfterExpanding)
							savePlaylist(audioTrackPlaylist, filename);
					} else if (!this.cancelled) {
						setStatus(Status.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(Status.ERROR_EXPANDING);
					playlistId = null;
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(Status.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared. With none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread before queueing the intent, so a cancel
		// reaches the request the worker is already handling. The superclass still queues the
		// cancel intent afterwards.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.serializer != null) {
					this.serializer.state = Playlist.Serializer.State.CANCELLING;
				}
				if (this.builder != null)
					this.builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Filename and playlist id extras are added only when known. Receivers tell failures apart by
	 * EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist audioTrackPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is replaced before sending, so receivers calling getLoadedPlaylist
		// see the expanded one.
		setLoadedPlaylist(audioTrackPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_ID, audioTrackPlaylist.id);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Replaces the serializer field before reading, so a cancel can reach this read. The time is
	 * taken before the read, so a slow read does not add to the age. On FRESH the playlist is also
	 * handed to AudioService before it is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.serializer = new Playlist.Serializer();
		try {
			final long curMillisecs = System.currentTimeMillis();
			this.serializer.read(this, filename);
			if (this.serializer.isCancelled()
					|| this.serializer.state == Playlist.Serializer.State.CANCELLED) {
				// cancelado
			} else {
				// Example: max age 1000 ms and a timestamp 1500 ms before now give an age of 1500,
				// which is above 1000, so STALE. A max age of 0 or less skips the check entirely.
				final long ageMillisecs = curMillisecs - this.serializer.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(Status.STALE);
					playlist = null;
				} else {
					playlist = new Playlist(this.serializer, this);
					setStatus(Status.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(Status.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(Status.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(Status.SAVING);
			// Replaces the serializer, so a cancel during a save marks this writer as
			// CANCELLING. onDestroy leaves it alone while the status is SAVING.
			this.serializer = new Playlist.Serializer(playlist);
			try {
				this.serializer.write(this, filename);
				setStatus(Status.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(Status.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes to both the field and shared preferences, so the static checks and
	 * the broadcasts agree.
	 */
	private void setStatus(Status status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, Status status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}
