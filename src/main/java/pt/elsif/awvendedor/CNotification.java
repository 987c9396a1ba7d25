/*
 * Shows the app's notifications and registers the notification channel they are posted to.
 * createNotificationChannel registers the channel on Android 8.0 and above, and both methods use
 * the same channel id. On those versions the channel has to exist before ShowNotification is
 * called, or the system does not display the notification. ShowNotification always posts under the
 * same notification id, so each call replaces the previous notification.
 */
package pt.elsif.awvendedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.GregorianCalendar;

public class CNotification {

    /**
     * Must stay identical in the builder and in the channel registration, since the system matches
     * notifications to channels by this id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "AWVendedor";

    /**
     * Builds a high-priority notification with a small and a large icon and the given title and
     * text, optionally opening the given intent when tapped, and posts it. Any exception is logged
     * and swallowed, so a failure never reaches the caller.
     */
    @SuppressWarnings("deprecation")
    public static void ShowNotification(Context context, Intent activity,  String titulo, String texto){
        try {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            notification.setContentTitle(titulo)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(new GregorianCalendar().getTimeInMillis())
                    .setSmallIcon(R.drawable.pda_into_24)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.awvendedor_48);
            notification.setLargeIcon(bMap);
            notification.setContentText(texto);
            if(activity!=null) {
                PendingIntent call = null;
                // From API R the pending intent is also marked immutable. With request code 0 and
                // FLAG_UPDATE_CURRENT, a later call reuses the same pending intent and replaces
                // its extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    call = PendingIntent.getActivity(context, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    call = PendingIntent.getActivity(context, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                notification.setContentIntent(call);
            }
            // Auto cancel removes the notification once the user taps it.
            notification.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The constant id 1 means a new notification overwrites the one still showing instead
            // of adding a second one.
            notificationManager.notify(1, notification.build());
        }catch (Exception e){
        	Log.e("notif", e.getMessage(), e);
        }
    }

    /**
     * Channels exist only from API 26 (O); on older versions this does nothing. Calling it again
     * with the same id does not create a duplicate channel.
     */
    public static void createNotificationChannel(Context context){
        //Criar o canal de notificações.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notificações AWVendedor";
            String description = "Notificações do AWVendedor";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
