/*
 * Service that, on Android O and later, registers a notification channel and promotes itself to
 * the foreground with a notification that opens StoreActivity. It offers no binding. When the user
 * removes the app's task, it cancels every download returned by the IssueTaskManager query and
 * then stops itself.
 */
package com.bririlin.appstudio;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.install.IssueTaskManager;

public class AppStudioService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Below O no channel exists and the service is not moved to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, StoreActivity.class);
            // FLAG_IMMUTABLE keeps the launch intent from being altered by whoever fires it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            // The channel id must match the one passed to the builder below, or the notification
            // has no channel to post to.
            NotificationChannel serviceChannel = new NotificationChannel(
                    "download_channel",
                    getString(com.bririlin.appstudio.core.R.string.channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setDescription(getString(com.bririlin.appstudio.core.R.string.channel_description));
            NotificationManager manager = getSystemService(NotificationManager.class);

            manager.createNotificationChannel(serviceChannel);

            Notification notification = new NotificationCompat.Builder(this, "download_channel")
                    .setContentTitle(getString(com.bririlin.appstudio.core.R.string.notification_title))
                    .setContentText(getString(com.bririlin.appstudio.core.R.string.notification_text))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(com.bririlin.appstudio.core.R.drawable.icon)
                    .build();

            // Foreground notification ids must be nonzero; 1 is used.
            startForeground(1, notification);
        }

        // Returns the default Service start result.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelAllRunningDownloads();
        stopSelf();
    }

    private void cancelAllRunningDownloads() {
        DownloadManager downloadManager = (DownloadManager) AppStudioCore.getAppContext().getSystemService(DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(IssueTaskManager.IssueDownloadInQueue());
        int idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        // On an empty cursor isAfterLast is already true, so the loop never runs.
        cursor.moveToFirst();
        while( !cursor.isAfterLast() ) {
            long id=cursor.getLong(idColumn);
            // Cancels the download and removes it from the download manager.
            downloadManager.remove(id);
            cursor.moveToNext();
        }
        cursor.close();
    }

}
