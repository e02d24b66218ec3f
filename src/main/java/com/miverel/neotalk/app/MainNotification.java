/*
 * Builds the persistent notification that keeps a Service in the foreground, and removes it again.
 * The owning service passes itself and the text to the constructor. show() builds the notification
 * from mContentText and calls startForeground with the fixed NOTIFICATION_ID, so calling it again
 * after setContentText replaces the visible notification rather than adding a second one; hide()
 * takes the service out of the foreground. On Android O and later it registers a channel first and
 * a tap opens the app's launcher activity; on older releases a tap opens SplashActivity.
 */
package com.miverel.neotalk.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.SplashActivity;

public class MainNotification
{
    private final static String TAG = MainNotification.class.getSimpleName();
    
    /**
     * A fixed id, so repeated show() calls update the one notification instead of stacking new
     * ones.
     */
    private static final int NOTIFICATION_ID = 1;
    
    /**
     * One fixed channel id, so every new MainNotification reuses the channel registered on Android
     * O and later, with the settings the user changed on it.
     */
    private final String CHANNEL_ID = "main";
   
    private Service mService;

    private String mTicker;
    private String mContentText;

    //Constructor
    public MainNotification(Service service, String ticker, String contentText)
    {
        this.mService = service;
        this.mTicker = ticker;
        this.mContentText = contentText;
    }
    
    //Getter setter
    public Service getService() { return mService; }

    public void setService(Service mService) {
        this.mService = mService;
    }

    public String getTicker() {
        return mTicker;
    }

    public void setTicker(String mTicker) {
        this.mTicker = mTicker;
    }

    public String getContentText() {
        return mContentText;
    }

    public void setContentText(String mContentText) {
        this.mContentText = mContentText;
    }
    
    //Show
    public void show()
    {
            createNotification();
    }

    //Hide
    public void hide()
    {
        // Passing true also removes the notification from the status bar.
        mService.stopForeground(true);

    }

    private void createNotification()
    {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = "channel_name";
            String channelDescription = "channel_description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setDescription(channelDescription);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = mService.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // The package's launcher intent, which carries the extra LaunchedBy=Notification to
            // the activity it opens.
            Intent activityIntent = mService.getPackageManager().
                    getLaunchIntentForPackage(MainApp.getContext().getPackageName());
            activityIntent.putExtra("LaunchedBy", "Notification");
            
            // Request code 0 with FLAG_UPDATE_CURRENT makes each show() reuse the same
            // PendingIntent and replace its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(mService, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_online)
                    .setContentTitle(mService.getString(R.string.app_name))
                    .setContentText(mContentText)
                    .setColor(ContextCompat.getColor(mService, R.color.colorPrimary))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent);
            
            mService.startForeground(NOTIFICATION_ID, notificationBuilder.build());
            
        }
        else
        {
            //Create new notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService);

            // Set the main settings: title, text...
            notificationBuilder.setContentTitle(mService.getString(R.string.app_name));
            notificationBuilder.setContentText(mContentText);

            notificationBuilder.setSmallIcon(R.drawable.ic_stat_online);
            notificationBuilder.setColor(ContextCompat.getColor(mService, R.color.colorPrimary));
            // Ongoing keeps the user from swiping the notification away while the service runs.
            notificationBuilder.setOngoing(true);

            Intent notificationIntent = new Intent(mService, SplashActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing SplashActivity to the front and removes
            // activities above it, rather than starting another instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(mService, 0, notificationIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);

            Notification notification = notificationBuilder.build();

            mService.startForeground(NOTIFICATION_ID, notification);
        }
    }
}
