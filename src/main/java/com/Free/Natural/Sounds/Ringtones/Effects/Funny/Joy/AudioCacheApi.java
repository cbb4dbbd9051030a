/*
 * Declares what a client bound to the audio cache can call, with each call keyed by the source URI
 * string: starting a download, deleting a file, reading an item's path, name and cached flag, and
 * setting its status and progress.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    String getItemName(String fromUri);

    String getCacheDirectory();

    void setItemFlag(String fromUri, boolean value);

    void setStatus(String fromUri, CacheItem.Status status);

    void updateProgress(String fromUri, int progress);

    void updateStatusWithProgress(String fromUri, int progress, CacheItem.Status status);
}
