/*
 * Robolectric tests for the Firebase push service, which deliver a message through the service
 * that the manifest registers and then check the broadcast, the notification and the vibration it
 * causes. The notification permission and the "BOOLEAN_KEY1" switch in the "settings" preferences
 * decide whether anything is shown, while the broadcast does not depend on the permission. A final
 * test checks that a show-message action opens an alert on a running main screen.
 */
package tr.com.jaltaria.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tr.com.jaltaria.app.push.PushService

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadows of the system services are read after each push to see what was posted and whether
     * the device vibrates.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

    // Hands a message to the service that the manifest registers, the way Firebase delivers it.
    private fun push(vararg data: Pair<String, String>) {
        // Looking the service up by the messaging action makes the test use whatever class the
        // manifest declares, so a missing registration fails at entry!!.
        val entry = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(entry!!.serviceInfo.name) as Class<PushService>).create().get()
        // The gcm.notification.* extras carry the title and body that the notification is expected
        // to show.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.title", "Заказ")
            .putExtra("gcm.notification.body", "Ваш заказ готов").putExtra("gcm.n.e", "1")
        data.forEach { intent.putExtra(it.first, it.second) }
        service.handleIntent(intent)
        // Idling runs work the service posted to the main thread, such as dialogs shown on the
        // open activity.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun messageIsBroadcastAndNotifiedWithItsData() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("putExtraUrlPath" to "orders/7")
        val broadcast = shadowOf(app).broadcastIntents.single()
        assertEquals(PushService.INTENT_FILTER to app.packageName, broadcast.action to broadcast.`package`)
        assertEquals("orders/7", broadcast.getStringExtra("putExtraUrlPath"))
        // The notification is posted with id 1 on the "myCh" channel.
        val notification = notifications.getNotification(1)
        assertEquals("myCh", notification.channelId)
        assertEquals("Заказ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ваш заказ готов", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification opens MainActivity with the same path extra that the message
        // carried.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("orders/7", tap.getStringExtra("putExtraUrlPath"))
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun nothingIsShownWithoutPermissionOrWithSwitchOff() {
        // Without the POST_NOTIFICATIONS permission the broadcast is still sent, but nothing is
        // posted and there is no vibration.
        push("putExtraUrlPath" to "orders/7")
        assertEquals(1, shadowOf(app).broadcastIntents.size)
        assertEquals(0, notifications.size())
        assertFalse(vibrator.isVibrating)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("BOOLEAN_KEY1", false).commit()
        // With the permission granted but the switch stored as false, nothing is posted and the
        // broadcast count is expected to stay at one.
        push("putExtraUrlPath" to "orders/7")
        assertEquals(1, shadowOf(app).broadcastIntents.size)
        assertEquals(0, notifications.size())
    }

    @Test
    fun showMessagePushShowsAlertOnOpenMainScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A message with any other action shows no dialog.
        push(PushService.KEY_ACTION to "other", PushService.KEY_MESSAGE to "Нет")
        assertNull(ShadowDialog.getLatestDialog())
        push(PushService.KEY_ACTION to PushService.ACTION_SHOW_MESSAGE, PushService.KEY_MESSAGE to "Заказ доставлен")
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("Заказ доставлен", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
