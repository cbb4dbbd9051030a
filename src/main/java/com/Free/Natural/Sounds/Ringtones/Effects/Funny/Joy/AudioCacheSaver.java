/*
 * Writes one cache map, fetched by filename from AudioCacheService.getCacheMap, into the
 * app-private file of the same name on the IntentService worker thread. It then broadcasts SAVED
 * or ERROR locally with the filename. enterForeground and write are also used by
 * AudioCacheUpdater.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME";
    private static final int NOTIFICATION_SAVING = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground on Android 8 and
     * later. The channel is made by AudioCacheService.
     */
    static void enterForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before Android 8 the call is skipped and the service stays in the background. Both
            // services that call this use notification id NOTIFICATION_SAVING.
            service.startForeground(NOTIFICATION_SAVING, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file; the stream is closed even when
        // writing fails.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            cacheMap.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "ERROR";
        // A filename with no registered map ends as ERROR without touching the file.
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                action = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // Leaves the foreground and removes the notification after the broadcast, on success and
        // on failure alike.
        stopForeground(true);
    }
}
