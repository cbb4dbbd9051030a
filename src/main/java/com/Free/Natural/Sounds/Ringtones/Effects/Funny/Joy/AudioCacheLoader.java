/*
 * Loads a saved audio cache map from an app-private file on the IntentService worker thread and
 * hands it to AudioCacheService.putCacheMap under the same filename. It then reports the outcome
 * as a local broadcast whose action is BROADCAST_PREFIX plus LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater also calls this directly. The map gets the default capacity and no delete
     * listener, so entries evicted while reading past capacity lose their files and no one is
     * told. The stream is closed even when parsing fails.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            cacheMap.read(in);
        } finally {
            in.close();
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = "LOADED";
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is only echoed back, defaulting to false; the loader itself does not act
        // on it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
