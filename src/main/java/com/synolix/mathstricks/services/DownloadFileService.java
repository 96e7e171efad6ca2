/*
 * Downloads one book file per start request on its own worker thread and reports through the
 * intent's ResultReceiver: 8340 with a "progress" percent while bytes arrive, then 8342 when done,
 * 8346 when cancelled, 8344 with "response" and "pdfUrl" on failure, or 8348 when cancelled before
 * starting. The static isCancelled flag is shared with OnAppClearFromRecentService, which sets it;
 * download reads it before connecting and after each chunk read. Any partial file is deleted on
 * failure or cancel.
 */
package com.synolix.mathstricks.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.synolix.mathstricks.utils.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads one book file on a background thread into the library's books folder and reports
 * progress and the outcome to the ResultReceiver passed in the "receiver" extra.
 */
public class DownloadFileService extends Service {

    /**
     * Written from other components and read by the worker thread; volatile so a write made on
     * another thread is seen by the loop at its next chunk.
     */
    public static volatile boolean isCancelled;

    private static final String TAG = "DownloadFileService";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // onStartCommand runs on the main thread, so the network work moves to a new thread; two
        // start requests therefore download in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // stopSelf(startId) stops the service only when no later start request has
                // arrived, so one finished download does not end another one.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        // The receiver must be present: every outcome, the early cancel included, is sent through
        // it.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String url = intent.getStringExtra("url");
        if (isCancelled) {
            receiver.send(8348, null);
            return;
        }
        Log.i(TAG, "Downloading product " + intent.getStringExtra("productId") + " for customer "
                + intent.getStringExtra("customerId"));
        // The target is library/books/ plus the link's "file" query value or last path segment.
        File file = new File(AppHelper.getBookFilePath(this, url));
        HttpURLConnection connection = null;
        try {
            connection = AppHelper.openConnection(this, url);
            // For an HTTP status of 400 or more, the server's error body is sent as the failure
            // text; nothing has been written yet at this point.
            if (connection.getResponseCode() >= 400) {
                sendError(receiver, file, url, readText(connection.getErrorStream()));
                return;
            }
            // The length is -1 when the server sends none; progress is then skipped and only the
            // final result is sent.
            int length = connection.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                // Starting at -1 makes the first chunk always report, even at 0%.
                int lastPercent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    total += count;
                    if (length > 0) {
                        // total is a long, so total * 100 cannot overflow; e.g. 4096 of 10000
                        // bytes gives 409600 / 10000 = 40. A message goes out only when the whole
                        // percent changes, so there are at most 101 of them.
                        int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            Bundle bundle = new Bundle();
                            bundle.putInt("progress", percent);
                            receiver.send(8340, bundle);
                        }
                    }
                }
            } finally {
                // Both streams are closed even when a write throws; the exception then reaches the
                // outer catch.
                in.close();
                out.close();
            }
            if (cancelled) {
                file.delete();
                receiver.send(8346, null);
            } else {
                receiver.send(8342, null);
            }
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + url, e);
            // An IOException from connecting, reading or writing deletes the partial file and
            // reports the exception message.
            sendError(receiver, file, url, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(ResultReceiver receiver, File file, String url, String response) {
        file.delete();
        Bundle bundle = new Bundle();
        bundle.putString("response", response);
        bundle.putString("pdfUrl", url);
        receiver.send(8344, bundle);
    }

    /**
     * A null error stream, as when an error reply has no body, gives "".
     */
    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
