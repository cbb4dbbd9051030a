/*
 * Holds the audio cache's per-URI records in an access-ordered LinkedHashMap capped at capacity.
 * Inserting past the cap evicts the least recently used entry, deletes its file and reports
 * through deleteListener. Setters create a record on first use through obtain, and status changes
 * go to statusListener. write and read persist the entries in iteration order, so a reload keeps
 * the recency order; methods touching items are synchronized, and mergeFrom also locks the other
 * map.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The URI -> CacheItem map of the audio cache. It keeps at most capacity items: past it the least
 * recently used one is dropped and its file deleted. The service uses it on the main thread while
 * the saver, loader and updater use it on their worker threads, so every method is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0 every insert is evicted at once, so this map never holds an entry and
     * answers every lookup with CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument true selects access order: each get or put moves the key to the end,
        // so the head is the least recently used entry.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, so size() already counts the new entry. Example: with
                // capacity 3, a fourth URI gives size 4 > 3, and the head is removed.
                boolean remove = size() > AudioCacheMap.this.capacity;
                if (remove) {
                    String path = eldest.getValue().cachePath;
                    File file = new File(path);
                    // An empty path means no file to delete, so only the record is dropped. The
                    // listener hears only about files that existed, along with the result of
                    // delete().
                    if (path.length() > 0 && file.exists()) {
                        boolean success = file.delete();
                        DeleteListener listener = AudioCacheMap.this.deleteListener;
                        if (listener != null) {
                            listener.onDeleted(eldest.getKey(), path, success);
                        }
                    }
                }
                return remove;
            }
        };
    }

    /**
     * Lookup-or-create used by every setter; a new item takes its name from the URI's last path
     * segment. The put can evict another entry.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(getItemName(fromUri));
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Never returns null: an unknown URI gets a fresh empty item that is not stored, so writing to
     * it changes nothing in the map. Unlike contains, the get counts as an access and moves the
     * URI to the most recent end.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public synchronized String getCachePath(String fromUri) {
        return getItem(fromUri).cachePath;
    }

    public synchronized void setCachePath(String fromUri, String toPath) {
        obtain(fromUri).cachePath = toPath;
    }

    /**
     * The listener runs while this map's lock is held, on whatever thread made the change.
     */
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        obtain(fromUri).status = status;
        notifyStatus(fromUri, status);
    }

    /**
     * Unlike setStatus, this notifies no listener.
     */
    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setProgressWithStatus(String fromUri, int progress, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        item.progress = progress;
        item.status = status;
        notifyStatus(fromUri, status);
    }

    /**
     * The folder for the downloads. No Context is usable where the map is built, and Android
     * points java.io.tmpdir at the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new, unused path in getDirectory() that keeps the URI's extension.
     */
    public String createCachePath(String fromUri) {
        // Example: a last segment of rain.mp3 gives the extension .mp3 and a path like
        // audio_cache/<random UUID>.mp3; a segment without a dot gives no extension.
        String name = getItemName(fromUri);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    public String getItemName(String fromUri) {
        // A null URI, or one with no path segments, gives the empty string.
        String name = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /**
     * The other map's items are put into this one, replacing those under the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // putAll re-inserts each entry, so merged URIs become the most recent, and older entries
        // here can be evicted with their files deleted.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Stores an int count, then for each entry the URI, cache path, cached flag and status
        // name. Name and progress are not stored: read rebuilds the name from the URI, and
        // progress starts at 0.
        out.writeInt(items.size());
        // entrySet runs from least to most recently used, and read re-inserts in that order, so
        // recency survives a save and reload.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().cachePath);
            out.writeBoolean(entry.getValue().cached);
            out.writeUTF(entry.getValue().status.name());
        }
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries merge into what the map already holds. Status.valueOf rejects a name that
        // matches no constant, so renaming a Status constant breaks files already saved.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            item.cachePath = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
    }
}
