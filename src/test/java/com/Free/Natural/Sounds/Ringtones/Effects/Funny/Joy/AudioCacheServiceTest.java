/*
 * Exercises the audio cache service under Robolectric, both through a bound client and through
 * start intents, and checks the files it leaves on disk and the local broadcasts it sends. Each
 * test binds one service in setUp. start always sends its intent to that first service, and
 * runNext then runs the worker service it started (downloader, saver, loader or updater), because
 * Robolectric only records started services. AsyncTasks run inline and the main looper is drained
 * after each step, so broadcasts have been delivered before assertions run. A loopback HTTP server
 * serves the download bodies.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix prepended to the action, extra and broadcast names built in these tests.
     */
    private static final String P = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts the receiver catches, in arrival order; received(name) searches this list.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Controllers of the services bound during a test, kept so tearDown can destroy them; index 0
     * is the one from setUp.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Runs AsyncTask work directly on the calling thread, so background steps finish before
        // the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Only these seven broadcasts are captured; any other goes unrecorded.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = bind();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Destroys each service still in the list, including services bound inside a test; a test
        // that destroys one itself removes it first.
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // create() runs onCreate only; onBind is called by hand below, so no ServiceConnection is
        // involved.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // The binder hands back the service object itself, so tests call its methods directly; the
        // cast is unchecked because onBind returns a plain IBinder.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void start(String action, String extra, String value) {
        // Start intents always go to the service bound in setUp; startCommand(0, 1) passes no
        // flags and start id 1, and the extra key is the prefix plus "extra." plus the name.
        controllers.get(0).withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, which delivers posted broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service a component started, as Android would. */
    private <T extends IntentService> void runNext(Class<T> type) {
        // Robolectric records startService calls instead of running them; this takes the next
        // pending one and fails if it targets another class.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the IntentService with that exact intent and runs its handling synchronously.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
    }

    private Intent received(String name) {
        // The last match is kept, so a later broadcast of the same name wins; null when none
        // arrived.
        Intent result = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                result = intent;
            }
        }
        return result;
    }

    /** Registers a map under filename and lets the service adopt it, as after a load. */
    private void adopt(String filename, AudioCacheMap cacheMap) {
        // The registry is static, so any service instance can see the map; when null is registered
        // instead, loading starts an AudioCacheLoader, as savedCacheLoadsBackInNewService shows.
        AudioCacheService.putCacheMap(filename, cacheMap);
        service.loadCacheMap(filename, false);
    }

    private HttpServer serve(byte[] body) throws Exception {
        // Port 0 asks the system for a free port; getAddress() later reports the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths under /page answer as HTML and paths under /missing answer with 404; any other
            // path gets the body as audio/mpeg with status 200.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length argument sets Content-Length to the body size, so the client reads
            // exactly those bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String download(HttpServer server, String name) {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        start("DOWNLOAD", "FROM_URI", uri);
        // The DOWNLOAD action must have started a FileDownloader; running it fetches the body and
        // reports back to the service.
        runNext(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadFetchesSoundIntoCache() throws Exception {
        byte[] sound = "ID3 rain sound bytes".getBytes();
        HttpServer server = serve(sound);
        try {
            String uri = download(server, "rain.mp3");
            assertTrue(service.isCached(uri));
            // The cached file keeps the .mp3 extension from the URI.
            assertTrue(service.getCachePath(uri).endsWith(".mp3"));
            assertArrayEquals(sound, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));
            assertEquals(uri, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

            // A second request for a cached URI starts no downloader, gets a reply naming the
            // existing path, and makes the service leave the foreground.
            start("DOWNLOAD", "FROM_URI", uri);
            assertNull(shadowOf(context).getNextStartedService());
            assertEquals(service.getCachePath(uri), received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadOfPageOrMissingSoundEndsInError() throws Exception {
        // Both requests get HTML bytes: page.mp3 with an HTML content type and status 200,
        // missing.mp3 with status 404.
        HttpServer server = serve("<html></html>".getBytes());
        try {
            for (String name : new String[]{"page.mp3", "missing.mp3"}) {
                // Cleared for each name so one round's broadcasts cannot satisfy the next round's
                // checks.
                received.clear();
                String uri = download(server, name);
                assertNotNull(received("ERROR"));
                assertNull(received("DOWNLOADED"));
                assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
                // No file may remain at the cache path after a failed download.
                assertFalse(new File(service.getCachePath(uri)).exists());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = "http://sounds/ocean.mp3";
        File file = File.createTempFile("ocean", ".mp3");
        // Seeds a map in which the URI is already cached at a real temporary file.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cacheMap.setCachePath(uri, file.getPath());
        cacheMap.setCached(uri, true);
        adopt("c2.cache", cacheMap);

        // An empty URI deletes nothing and returns false.
        assertFalse(service.deleteFile(""));
        start("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(file.getPath(), received("DELETED").getStringExtra(P + "extra.TO_PATH"));

        File other = File.createTempFile("creek", ".mp3");
        cacheMap.setCachePath("http://sounds/creek.mp3", other.getPath());
        cacheMap.setCached("http://sounds/creek.mp3", true);
        // The bound call returns true; the file removal and the DELETED broadcast are checked only
        // after the service is destroyed and the looper drained.
        assertTrue(service.deleteFile("http://sounds/creek.mp3"));
        // Removed from the list so tearDown does not destroy this service a second time.
        controllers.remove(0).destroy();
        idle();
        assertFalse(other.exists());
        assertEquals(other.getPath(), received("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        String uri = "http://sounds/birds.mp3";
        // Status, progress and the cached flag are set through the bound methods rather than by
        // intents.
        service.setStatus(uri, CacheItem.Status.QUEUED);
        service.updateStatusWithProgress(uri, 40, CacheItem.Status.DOWNLOADING);
        service.setItemFlag(uri, true);
        idle();
        assertTrue(service.hasItem(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);
        assertEquals(40, service.getItem(uri).progress);
        // The item name is the last path segment of the URI.
        assertEquals("birds.mp3", service.getItemName(uri));
        assertFalse(service.hasItem("http://sounds/none.mp3"));
        // The last STATUS_CHANGE carries the status enum's name and the URI as extras.
        Intent change = received("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(uri, change.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void mapPastCapacityDropsEldestItemAndFile() throws Exception {
        File file = File.createTempFile("wind", ".mp3");
        // With capacity 2, adding wind, a and b makes three entries, so the eldest entry, wind, is
        // evicted.
        AudioCacheMap cacheMap = new AudioCacheMap(2, null);
        cacheMap.setCachePath("http://sounds/wind.mp3", file.getPath());
        adopt("c4.cache", cacheMap);
        service.setItemFlag("http://sounds/a.mp3", true);
        service.setItemFlag("http://sounds/b.mp3", true);
        idle();
        assertFalse(service.hasItem("http://sounds/wind.mp3"));
        assertTrue(service.hasItem("http://sounds/a.mp3"));
        // Eviction also removes the evicted item's file from disk and broadcasts DELETED with its
        // URI.
        assertFalse(file.exists());
        assertEquals("http://sounds/wind.mp3", received("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void savedCacheLoadsBackInNewService() {
        service.setItemFlag("http://sounds/rain.mp3", true);
        // SAVE_CACHE starts an AudioCacheSaver, which writes the file into the app's private files
        // directory.
        start("SAVE_CACHE", "FILENAME", "c6.cache");
        runNext(AudioCacheSaver.class);
        assertTrue(context.getFileStreamPath("c6.cache").exists());
        assertEquals("c6.cache", received("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Clears the registered map so the new service must read c6.cache from disk.
        AudioCacheService.putCacheMap("c6.cache", null);
        // A second service, tracked at index 1, so start still reaches the first one.
        AudioCacheService other = bind();
        other.loadCacheMap("c6.cache", false);
        // Set while the loader is still pending; after loading, both this entry and the saved one
        // are cached.
        other.setItemFlag("http://sounds/stream.mp3", true);
        runNext(AudioCacheLoader.class);
        assertEquals("c6.cache", received("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(other.isCached("http://sounds/rain.mp3"));
        assertTrue(other.isCached("http://sounds/stream.mp3"));
    }

    @Test
    public void loadOfMissingCacheFileEndsInError() {
        // Nothing was saved under this name, so the loader finds no file.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        runNext(AudioCacheLoader.class);
        assertNotNull(received("ERROR"));
        assertNull(received("LOADED"));
    }

    @Test
    public void loadOfFileNotInUseCanBeRepeated() throws Exception {
        // Writes a cache file directly, without going through a service.
        AudioCacheSaver.write(context, "c9.cache", new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        start("LOAD_CACHE", "FILENAME", "c9.cache");
        runNext(AudioCacheLoader.class);
        start("LOAD_CACHE", "FILENAME", "c9.cache");
        // runNext asserts that each LOAD_CACHE started a loader and neither run threw; the test
        // makes no other checks.
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void loaderMergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap merged = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        merged.setCached("http://sounds/creek.mp3", true);
        AudioCacheSaver.write(context, "c7.cache", merged);
        service.setItemFlag("http://sounds/fire.mp3", true);

        // Started directly rather than through the service, with MERGE_AND_DELETE set.
        Intent intent = new Intent(context, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "c7.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
        idle();
        assertTrue(service.isCached("http://sounds/creek.mp3"));
        assertTrue(service.isCached("http://sounds/fire.mp3"));
        // After merging, the source file is deleted and a notfound_ flag for it is stored in the
        // service's shared preferences.
        assertFalse(context.getFileStreamPath("c7.cache").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_c7.cache", false));
        assertEquals("c7.cache", received("LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheSaver.write(context, "c8.cache", new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        String uri = "http://sounds/thunder.mp3";
        // Mimics the downloader's completion broadcast for a download that belongs to another
        // cache file, named by AUDIO_CACHE_FILENAME.
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", "/cache/thunder.mp3")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "c8.cache");
        LocalBroadcastManager.getInstance(context).sendBroadcast(downloaded);
        idle();
        // The service passes that result to an AudioCacheUpdater, which writes it into c8.cache on
        // disk.
        runNext(AudioCacheUpdater.class);
        AudioCacheMap recorded = AudioCacheLoader.read(context, "c8.cache");
        assertTrue(recorded.isCached(uri));
        assertEquals("/cache/thunder.mp3", recorded.getCachePath(uri));
        assertEquals(uri, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The service's own map does not gain the item, although the service still rebroadcasts
        // DOWNLOADED.
        assertFalse(service.hasItem(uri));
    }
}
