/*
 * Callback that receives a URI and the new cache status for it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
