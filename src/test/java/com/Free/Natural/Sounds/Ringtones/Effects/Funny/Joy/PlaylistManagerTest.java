/*
 * Drives the playlist manager IntentService synchronously under Robolectric with expand, load,
 * save and cancel requests, and checks the loaded playlist, the files written and the broadcasts
 * sent. The loaded playlist is static, so setUp seeds one with id nature before every test, and a
 * test clears it when a load must come from disk. Each request runs in a fresh service instance,
 * and the main looper is drained afterwards so broadcasts reach the receiver. Results are read
 * from the last broadcast of a given name and from the status the manager persists.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Captures the five result broadcasts, with names built from the manager's own prefix.
        for (String name : new String[]{"ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"}) {
            filter.addAction(PlaylistManager.getPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Seed playlist with id nature, name Nature sounds, and a title set separately so tests
        // can check that expanding keeps it.
        Playlist.Expander start = new Playlist.Expander("nature", "Nature sounds");
        start.title = "Nature";
        PlaylistManager.setLoadedPlaylist(start.build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void handle(Intent intent) {
        // A new service for each call, so no state carries over except what the manager keeps
        // statically or on disk.
        Robolectric.buildIntentService(MANAGER, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent request(String action, String filename) {
        // Explicit intent to the manager; a null filename is passed through as it is, and some
        // tests use that to provoke errors.
        return new Intent(action, null, context, MANAGER).putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(String filename) {
        // Supplies the shipped files, titles, descriptions and track types from resource arrays,
        // and asks for a save once expansion ends.
        return request(PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.natural_sound_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.natural_sound_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.natural_sound_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.natural_sound_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent last(String name) {
        // The last match wins; matching by suffix means the prefix need not be repeated, and the
        // result is null when none arrived.
        Intent result = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith("broadcast." + name)) {
                result = intent;
            }
        }
        return result;
    }

    private String status(String name) {
        return last(name).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandAddsShippedTracksAndSaves() {
        handle(expandIntent("expanded.playlist"));
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals("nature", last("PLAYLIST_EXPANDED").getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // Four shipped tracks are added to the seeded playlist, and that same object becomes
        // AudioService's current playlist.
        assertEquals(4, playlist.tracks.size());
        assertSame(playlist, AudioService.currentPlaylist);
        assertEquals("rain.mp3", playlist.tracks.get(0).file);
        assertEquals("Thunderstorm", playlist.tracks.get(3).title);
        // Expanding keeps the seed's title.
        assertEquals("Nature", playlist.title);
        assertEquals("expanded.playlist", last("PLAYLIST_SAVED").getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertTrue(context.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void loadReadsSavedPlaylist() {
        handle(expandIntent("load.playlist"));
        // Cleared so the values checked next can only come from the file.
        PlaylistManager.setLoadedPlaylist(null);
        handle(PlaylistManager.createLoadIntent(context, "load.playlist"));
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals("load.playlist", last("PLAYLIST_LOADED").getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals("Nature sounds", playlist.name);
        assertEquals(4, playlist.tracks.size());
        assertEquals("Birdsong in a morning forest", playlist.tracks.get(2).description);
        assertEquals("alarm", playlist.tracks.get(3).type);
    }

    @Test
    public void loadRejectsStaleMissingOrUnnamedFile() throws Exception {
        handle(expandIntent("stale.playlist"));
        // The file is then at least 20 ms old, past the 10 ms limit below, so the load reports
        // STALE.
        Thread.sleep(20);
        handle(PlaylistManager.createLoadIntent(context, "stale.playlist")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        handle(PlaylistManager.createLoadIntent(context, "none.playlist"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        assertNull(last("PLAYLIST_LOADED"));
        // A null filename fails as ERROR_LOADING, not NOT_FOUND.
        handle(PlaylistManager.createLoadIntent(context, null));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void saveWritesLoadedPlaylistOrFailsWithoutFilename() {
        // With no expansion first, this writes the seeded playlist.
        handle(request(PlaylistManager.ACTION_SAVE, "saved.playlist"));
        assertEquals("saved.playlist", last("PLAYLIST_SAVED").getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertTrue(context.getFileStreamPath("saved.playlist").exists());
        handle(request(PlaylistManager.ACTION_SAVE, null));
        assertEquals("ERROR_SAVING", status("ERROR"));
    }

    @Test
    public void cancelStopsQueuedExpand() {
        Intent cancel = request(PlaylistManager.ACTION_CANCEL, null);
        IntentServiceController<PlaylistManager> controller =
                Robolectric.buildIntentService(MANAGER, expandIntent("cancelled.playlist")).create();
        // The cancel reaches the same instance through onStartCommand before the queued expand is
        // handled, so that expand ends cancelled and the status is persisted.
        controller.get().onStartCommand(cancel, 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertNull(last("PLAYLIST_EXPANDED"));
        assertEquals(Status.CANCELLED_EXPANDING, PlaylistManager.readStatus(context));
    }

    @Test
    public void otherComponentsReadLastStatus() {
        // Nothing has run yet in this test, so the stored status is UNKNOWN.
        assertEquals(Status.UNKNOWN, PlaylistManager.readStatus(context));
        handle(expandIntent("status.playlist"));
        // Saving is the expand request's final step, so SAVED is the status stored last.
        assertEquals(Status.SAVED, PlaylistManager.readStatus(context));
        handle(PlaylistManager.createLoadIntent(context, "status.playlist"));
        assertEquals(Status.FRESH, PlaylistManager.readStatus(context));
        // With no request running, none of the busy checks holds.
        assertFalse(PlaylistManager.isExpanding(context));
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));
    }
}
