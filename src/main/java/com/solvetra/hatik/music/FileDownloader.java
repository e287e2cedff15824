package com.solvetra.hatik.music;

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
import java.util.Locale;

/**
 * Downloads a URI to a path and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. Every broadcast carries the extras of the intent that started the download.
 */
public class FileDownloader extends IntentService {
    private static final String INTENT_ACTION_BASE =
            "com.solvetra.hatik.music.FileDownloader.broadcast.";
    private static final String INTENT_ACTION_DOWNLOADED = INTENT_ACTION_BASE + "DOWNLOADED";
    private static final String INTENT_ACTION_DOWNLOADING = INTENT_ACTION_BASE + "DOWNLOADING";
    private static final String INTENT_ACTION_PROGRESS = INTENT_ACTION_BASE + "PROGRESS";
    private static final String INTENT_ACTION_CANCELLED = INTENT_ACTION_BASE + "CANCELLED";
    private static final String INTENT_ACTION_ERROR = INTENT_ACTION_BASE + "ERROR";

    private static final String EXTRA_BASE = "com.solvetra.hatik.music.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + "TOTAL_BYTES";

    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        // Without overwrite, a file already at the path is kept as the download
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(intent, INTENT_ACTION_DOWNLOADED);
            return;
        }
        broadcast(intent, INTENT_ACTION_DOWNLOADING);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("unacceptable content type " + mimeType);
                }
            }
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastBroadcast = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastBroadcast >= PROGRESS_INTERVAL_MILLIS) {
                        lastBroadcast = now;
                        Intent progressIntent = new Intent(INTENT_ACTION_PROGRESS);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(intent, progressIntent);
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcast(intent, INTENT_ACTION_CANCELLED);
                return;
            }
            file.delete();
            if (!partFile.renameTo(file)) {
                throw new IOException("unable to write " + toPath);
            }
            broadcast(intent, INTENT_ACTION_DOWNLOADED);
        } catch (IOException e) {
            partFile.delete();
            Intent errorIntent = new Intent(INTENT_ACTION_ERROR);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            send(intent, errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String action) {
        send(request, new Intent(action));
    }

    /** Sends the broadcast with the request's extras under its own. */
    private void send(Intent request, Intent broadcastIntent) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
