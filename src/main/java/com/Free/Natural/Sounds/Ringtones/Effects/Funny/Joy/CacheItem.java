package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

/**
 * One sound of the audio cache.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String name;
    public String cachePath = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String name) {
        this.name = name;
    }

    /**
     * The item answered for a URI that no map holds.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
