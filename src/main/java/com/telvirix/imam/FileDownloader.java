/*
 * Each request runs on the service's worker thread, one after another. It checks the target path,
 * broadcasts DOWNLOADING, opens an HTTP connection, refuses listed MIME types, copies the body
 * into the file while sending PROGRESS, and ends with DOWNLOADED or ERROR. Every broadcast is
 * local and built by resultOf, so receivers get the request's URI, path, cache filename and
 * autoplay extras back with each one.
 */
package com.telvirix.imam;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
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

//The service that fetches a file over HTTP into a path, broadcasting when it starts, its progress and its result.
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.telvirix.imam.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.telvirix.imam.extra.TO_PATH");
        File file = new File(toPath);
        //Do not replace an existing file unless asked to
        if (file.exists() && !intent.getBooleanExtra("com.telvirix.imam.extra.OVERWRITE", false)) {
            // This ERROR is sent before any DOWNLOADING broadcast.
            broadcastError(intent, getString(R.string.file_already_exists, toPath));
            return;
        }
        broadcast(resultOf(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.telvirix.imam.extra.ACCEPT_HEADER");
            if (accept != null) {
                // The header has to be set here, since getContentType below connects and sends the
                // request.
                connection.setRequestProperty("Accept", accept);
            }
            //Refuse an answer of an unacceptable MIME type, whatever parameters follow it
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.telvirix.imam.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null) {
                // For example "Audio/MPEG; charset=utf-8" becomes "audio/mpeg", which matches only
                // a list entry written in lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.unacceptable_file_type, mimeType));
                    return;
                }
            }
            //-1 when the server does not tell the length
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            // Reached only when the file is absent or OVERWRITE is set, and FileOutputStream then
            // truncates any existing file.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    //Tell the progress at most twice a second, and at the end
                    long now = SystemClock.elapsedRealtime();
                    // lastProgressTime starts at 0, so the first chunk is reported; after that, a
                    // chunk 300 ms after the last report is skipped and one 500 ms after it is
                    // sent. With total at -1, bytes never equals it and only the time test
                    // applies.
                    if (bytes == total || now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = resultOf(intent, "PROGRESS");
                        progress.putExtra("com.telvirix.imam.extra.PROGRESS_BYTES", bytes);
                        // An unknown length goes out as 0.
                        progress.putExtra("com.telvirix.imam.extra.TOTAL_BYTES", Math.max(total, 0));
                        broadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent only after both streams are closed, so the file is complete when receivers see
            // it.
            broadcast(resultOf(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // This also covers a malformed URI, a failed connection and a failed read or write.
            e.printStackTrace();
            broadcastError(intent, getString(R.string.unable_to_download_file, fromUri));
        } finally {
            // Runs on every path, including the early return for an unacceptable type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //A broadcast of a result that carries back the request's extras
    private Intent resultOf(Intent request, String result) {
        Intent intent = new Intent("com.telvirix.imam.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras missing from the request come back as null, and AUTOPLAY as false.
        intent.putExtra("com.telvirix.imam.extra.FROM_URI", request.getStringExtra("com.telvirix.imam.extra.FROM_URI"));
        intent.putExtra("com.telvirix.imam.extra.TO_PATH", request.getStringExtra("com.telvirix.imam.extra.TO_PATH"));
        intent.putExtra("com.telvirix.imam.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.telvirix.imam.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.telvirix.imam.extra.AUTOPLAY", request.getBooleanExtra("com.telvirix.imam.extra.AUTOPLAY", false));
        intent.putExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.telvirix.imam.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = resultOf(request, "ERROR");
        intent.putExtra("com.telvirix.imam.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
