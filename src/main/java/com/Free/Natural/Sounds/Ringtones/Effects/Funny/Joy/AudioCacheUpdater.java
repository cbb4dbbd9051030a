/*
 * Handles only the SET_DOWNLOADED action: it marks one URI as cached with a given path in a named
 * cache map and writes that map back to its file. It uses the map AudioCacheService holds under
 * the filename if there is one, and otherwise reads the file. It then broadcasts SAVED or ERROR
 * with all of the request's extras.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the service's current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            AudioCacheSaver.enterForeground(this);
            String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(PREFIX + "extra.KEY");
            String action = "ERROR";
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // A map read here is not registered with the service, so only the file records
                    // the change. A missing file throws FileNotFoundException, which ends as
                    // ERROR.
                    cacheMap = AudioCacheLoader.read(this, filename);
                }
                cacheMap.setCachePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                cacheMap.setCached(key, true);
                AudioCacheSaver.write(this, filename, cacheMap);
                action = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcastIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // All request extras, including KEY and PATH, are copied onto the result broadcast.
            broadcastIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            stopForeground(true);
        }
    }
}
