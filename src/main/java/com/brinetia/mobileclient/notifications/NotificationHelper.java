/*
 * Builds and posts one app notification. The constructor creates the channel (Android O and
 * later), sets up the builder with icon and color, and prepares an intent that opens EntryActivity
 * carrying the given notification id. show fills in the title from the pending count and posts the
 * notification under a fixed id; cancel removes it. One instance keeps its builder across calls,
 * so values set by an earlier show stay unless overwritten.
 */
package com.brinetia.mobileclient.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.EntryActivity;

public class NotificationHelper {

    NotificationCompat.Builder builder = null;
    /**
     * A fixed id means each show replaces the previous notification instead of adding another, and
     * cancel removes that one.
     */
    int notificationId = 111;
    NotificationManager notificationManager = null;
    Intent intent = null;
    Context context = null;

    @SuppressLint("WrongConstant")
    public NotificationHelper(Context context,String notifId) {
        this.context = context;
        // Channels exist only from API 26; the builder's channel id must match the one created
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        builder = new NotificationCompat.Builder(context, "COM.ACMESOFT.MOBILECLIENT");
        applyIconAndColor();
        notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        intent = new Intent(context, EntryActivity.class);

        // NEW_TASK lets the activity start from a context that is not an activity, such as a
        // receiver or service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LAUNCH_FROM_NOTIFICATION", true);
        // EntryActivity can tell it was opened from a notification and which one.
        intent.putExtra("NOTIF_ID", notifId);

    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel("COM.ACMESOFT.MOBILECLIENT", "acme.notifications", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notifications for Acme Mobile Client");
        channel.setShowBadge(true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private void applyIconAndColor(){
        if(builder==null) return;
        // Before Lollipop the full logo is the small icon. From Lollipop the small icon comes from
        // a separate notification drawable tinted by setColor, and the full logo is shown as the
        // large icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.dsilogo);
        } else {
            builder.setColor(ContextCompat.getColor(context, android.R.color.holo_blue_light));
            builder.setSmallIcon(R.drawable.dsilogo_notification);
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.dsilogo);
            builder.setLargeIcon(icon);
        }
    }

    public void show(String title, String text  ){
        NotificationCompat.BigTextStyle style =new NotificationCompat.BigTextStyle();
        int pendingCount=AppMain.getPendingCount();
        // With more than one pending message only the title changes, for example 3 gives "3 New
        // Messages "; the content text is left as set by any earlier show.
        if(pendingCount > 1){
            pendingCount =AppMain.getPendingCount();
            builder.setContentTitle(pendingCount + " New Messages ");
        } else {
            builder.setContentTitle(title);
            builder.setContentText(text);
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the earlier pending intent, so tapping
        // delivers this instance's extras; FLAG_IMMUTABLE is required for apps targeting Android
        // 12 and later.
        PendingIntent actIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(actIntent);

        builder.setStyle(style);

        // The count shown on the notification badge is the same pending count.
        builder.setNumber(AppMain.getPendingCount());

        notificationManager.notify(notificationId, builder.build());
    }

    public void cancel(){
        notificationManager.cancel(notificationId);
    }
}
