/*
 * Downloads one URL per queued intent into a local file on the IntentService worker thread and
 * reports through local broadcasts. A non-2xx status, a refused content type or an I/O failure
 * gives ERROR; otherwise it sends DOWNLOADING, one PROGRESS per buffer read, then DOWNLOADED.
 * Every broadcast also carries all extras of the request, so a receiver sees FROM_URI and TO_PATH
 * on each event.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH, one request at a time. Every broadcast carries
 * the request's extras back.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // TO_PATH must be present: new File(null) throws NullPointerException, which the
        // IOException handler does not catch.
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Keeps only the media type, lowercased: Audio/MPEG; charset=x becomes audio/mpeg, and
            // a missing header becomes the empty string. Entries in UNACCEPTABLE_MIME_TYPES must
            // be lowercase to match.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            // Example: a 404 reply broadcasts ERROR with a message like HTTP 404 Not Found, and no
            // file is opened.
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
            } else {
                broadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADING"), intent);
                // This is -1 when the server sends no length, so TOTAL_BYTES can be -1 and is then
                // no base for a percentage.
                long total = connection.getContentLengthLong();
                long received = 0;
                byte[] buffer = new byte[16384];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    // read returns -1 at end of stream, which ends the loop. Each chunk is at most
                    // 16384 bytes and gets its own PROGRESS broadcast with the running total.
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        received += count;
                        Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcast(progress, intent);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                broadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADED"), intent);
            }
        } catch (IOException e) {
            // Removes any partial file, so a failed download leaves nothing at TO_PATH.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent, request);
    }

    private void broadcast(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are added after the event's own, so a request extra with the same key
        // replaces the event's value.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
