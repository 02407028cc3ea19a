/*
 * Firebase messaging service that drops every incoming push when the "settings" preference under
 * BOOLEAN_KEY1 is false. Otherwise it rebroadcasts each message's data payload inside the app. For
 * messages with a notification part, it also posts a local notification that opens MainActivity
 * with the same data. onMessageReceived stores the built notification and manager in the two
 * fields before push() reads them, so push() must run only after that setup.
 */
package tr.com.jaltaria.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Vibrator
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tr.com.jaltaria.app.MainActivity
import tr.com.jaltaria.app.R

class PushService : FirebaseMessagingService() {

    var notification: Notification? = null
    var notificationManagerCompat: NotificationManagerCompat? = null

    // Incoming pushes are ignored entirely when notifications are turned off in settings
    override fun handleIntent(intent: Intent?) {
        val sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The default of true means pushes are handled when the key has never been written.
        val pref = sharedPref.getBoolean("BOOLEAN_KEY1", true)
        if (pref) {
            super.handleIntent(intent)
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val intent = Intent(INTENT_FILTER)
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(packageName)
        val dataPayload = remoteMessage.data
        // Each data entry becomes a string extra, so an empty payload still sends a broadcast with
        // no extras.
        for (key in dataPayload.keys) {
            intent.putExtra(key, dataPayload[key])
        }
        // The broadcast goes out for every message, whether or not it has a notification part.
        sendBroadcast(intent)
        remoteMessage.notification?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "myCh",
                    "miscellaneous",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                val nm = getSystemService(NotificationManager::class.java)
                channel.enableLights(true)
                channel.setLightColor(Color.RED)
                channel.enableVibration(true)
                nm?.createNotificationChannel(channel)
            }

            val newIntent = Intent(this, MainActivity::class.java)
            for (key in dataPayload.keys) {
                newIntent.putExtra(key, dataPayload[key])
            }
            // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // overwrites its extras, so an older notification still on screen opens MainActivity
            // with the newest payload.
            val pendingIntent =
                PendingIntent.getActivity(
                    this,
                    1,
                    newIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            val builder =
                NotificationCompat.Builder(this, "myCh")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(it.title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setContentText(it.body)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColorized(true)
                    .setAutoCancel(true)
            notification = builder.build()
            notificationManagerCompat = NotificationManagerCompat.from(this)
            val sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val pref = sharedPref.getBoolean("BOOLEAN_KEY1", true)
            // The setting is checked again here, so a change since handleIntent also suppresses
            // the notification.
            if (pref) {
                push()
            }
        }
    }

    private fun push() {
        notification?.let {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Returning here also skips the vibration below, so the device vibrates only after
                // a notification is posted.
                return
            }
            // The fixed id 1 makes each new notification replace the previous one.
            notificationManagerCompat?.notify(1, it)
        }
        val vibrator: Vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The pattern alternates wait and vibrate durations in milliseconds, starting with a zero
        // wait, and the repeat index -1 plays it once.
        vibrator.vibrate(
            longArrayOf(
                0, 500, 110, 500, 110, 450, 110, 200,
                110, 170, 40, 450, 110, 200, 110, 170, 40, 500
            ), -1
        )
    }

    companion object {

        /**
         * This is the action of the in-app broadcast built in onMessageReceived.
         */
        const val INTENT_FILTER = "PUSH_EVENT"
        const val ACTION_SHOW_MESSAGE = "show_message"
        const val KEY_ACTION = "action"
        const val KEY_MESSAGE = "message"

    }
}
