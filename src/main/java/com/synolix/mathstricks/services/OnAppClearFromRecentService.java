package com.synolix.mathstricks.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Watches for the app's task being swiped away from the recent apps list: a running download is
 * cancelled then and the service stops.
 */
public class OnAppClearFromRecentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted when killed; it only has to live as long as the task.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The running download stops at its next read and deletes its partial file.
        DownloadFileService.isCancelled = true;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
