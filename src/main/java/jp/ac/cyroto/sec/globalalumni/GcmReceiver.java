/*
 * Turns incoming push messages into a status-bar notification that reopens MainActivity. onReceive
 * ignores send-error and deleted-message events and passes every other message to
 * showNotification. showNotification asks MainActivity to refresh the launcher badge, then copies
 * the message id and mode into the intent that MainActivity reads when it is opened from the
 * notification.
 */
package jp.ac.cyroto.sec.globalalumni;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmReceiver extends BroadcastReceiver {
    // notification id
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Send-error and deleted events fall through with no action; only other message types
        // produce a notification.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        } else {
            showNotification(context, intent);
        }
        // Sets the result code returned to the sender when this is an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }

    // generate message notification
    private void showNotification(Context context, Intent intent) {
        if (intent != null) {
            // Does nothing when MainActivity has not been created in this process or no one is
            // logged in; otherwise it fetches the unread count from the server.
            MainActivity.UpdateBadgeCount();
            String msg = intent.getStringExtra("message");
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.v("GcmReceiver", "msg_id:" + intent.getStringExtra("msg_id"));
            Log.v("GcmReceiver", "msg_mode:" + intent.getStringExtra("msg_mode"));
            Intent mainIntent = new Intent(context, MainActivity.class);
            // The extras are stored under gcm_-prefixed keys because
            // MainActivity.push_message_check looks for exactly these keys.
            mainIntent.putExtra("gcm_msg_id", intent.getStringExtra("msg_id"));
            mainIntent.putExtra("gcm_msg_mode", intent.getStringExtra("msg_mode"));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
            // extras, so a tap opens the most recent message.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                            .setContentText(msg);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
