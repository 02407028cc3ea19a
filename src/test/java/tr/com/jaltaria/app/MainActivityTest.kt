/*
 * Robolectric tests that drive MainActivity through its whole lifecycle and check the URL it
 * loads, how it routes links, its offline screen, the notification prompt, push-token handling and
 * back navigation. Most checks read Robolectric shadows (last loaded URL, started activities,
 * toasts, dialogs, network callbacks) rather than the activity's own fields. The two shadow
 * classes above the test class replace Play services and Firebase Messaging only where a test
 * names them in @Config.
 */
package tr.com.jaltaria.app

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sun.misc.Unsafe
import java.io.IOException
import java.util.concurrent.TimeUnit

// Google Play services are present, and fetching the push token fails.
@Implements(GoogleApiAvailabilityLight::class)
class PlayServicesPresent {
    /**
     * Returning SUCCESS for any context makes the availability check pass.
     */
    @Implementation fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}

@Implements(FirebaseMessaging::class)
class TokenFetchFails {
    /**
     * Tasks.forException gives a task that has already failed, so any listener sees the
     * IOException at once.
     */
    @Implementation fun getToken(): Task<String> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        // No Firebase project is set up here, so the instance is a bare one that this shadow serves.
        @JvmStatic @Implementation fun getInstance(): FirebaseMessaging {
            // Unsafe is reached through its private theUnsafe field so that allocateInstance can
            // create the object without running its constructor.
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            return (unsafe.allocateInstance(FirebaseMessaging::class.java) as FirebaseMessaging).also {
                // The object still needs Robolectric's per-instance setup; calling $$robo$init
                // reflectively lets its methods, getToken included, be routed to this shadow.
                FirebaseMessaging::class.java.getDeclaredMethod("\$\$robo\$init").apply { isAccessible = true }.invoke(it)
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * setClass changes the passed intent in place, and setup() runs create, start, resume and
     * visible before the activity is returned.
     */
    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun loaded(main: MainActivity) = shadowOf(main.binding.myWebView).lastLoadedUrl

    /**
     * Idling first lets a snackbar posted to the main looper be attached. The bar is taken as the
     * last child of the content view, so any view added after it would break the lookup.
     */
    private fun snackbarText(main: MainActivity): String {
        idle()
        val content = main.findViewById<ViewGroup>(android.R.id.content)!!
        val bar = content.getChildAt(content.childCount - 1)
        return bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
    }

    @Test
    fun opensWebAppAtDeepLinkOrExtraPath() {
        // Both a data URI and a path extra are given; the expected URL shows the deep link wins.
        val link = Intent().setData(Uri.parse("https://webapp.example/news/1")).putExtra("putExtraUrlPath", "other")
        assertEquals("https://webapp.example/news/1", loaded(open(link)))
        // With only the extra, "catalog" is appended to the base URL after a slash; with nothing,
        // the base URL loads as is.
        assertEquals("https://webapp.example/catalog", loaded(open(Intent().putExtra("putExtraUrlPath", "catalog"))))
        val main = open()
        assertEquals("https://webapp.example", loaded(main))
        assertTrue(main.binding.myWebView.settings.javaScriptEnabled && main.binding.myWebView.settings.domStorageEnabled)
        val chrome = shadowOf(main.binding.myWebView).webChromeClient
        // The progress bar stays visible below 100 and is hidden when progress reaches 100.
        chrome.onProgressChanged(main.binding.myWebView, 40)
        assertEquals(View.VISIBLE, main.binding.myProgressBar.visibility)
        chrome.onProgressChanged(main.binding.myWebView, 100)
        assertEquals(View.GONE, main.binding.myProgressBar.visibility)
    }

    @Test
    fun linksLeaveTheAppOrLoadInside() {
        val main = open()
        val web = main.binding.myWebView
        val client = shadowOf(web).webViewClient
        fun follow(url: String): Intent? {
            // Every URL tried here must be intercepted, even the ones that end up loading inside
            // the WebView.
            assertTrue(client.shouldOverrideUrlLoading(web, url))
            return shadowOf(app).nextStartedActivity
        }
        assertEquals(Intent.ACTION_DIAL, follow("tel:+79001234567")!!.action)
        for (url in listOf("mailto:info@webapp.example", "https://t.me/channel", "https://vk.com/club")) {
            val intent = follow(url)!!
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
        // The tg: link is consumed but starts no activity.
        assertNull(follow("tg://resolve?domain=channel"))
        // From here on, startActivity fails when nothing resolves the intent, so tel: and mailto:
        // fall through to the toast and nothing is recorded as started.
        shadowOf(app).checkActivities(true)
        for (url in listOf("tel:+79001234567", "mailto:info@webapp.example")) {
            assertNull(follow(url))
            assertEquals("Нет приложения для открытия ссылки", ShadowToast.getTextOfLatestToast())
        }
        assertEquals("https://webapp.example", loaded(main))
        // A link on the web app's own host is loaded into the same WebView instead of leaving the
        // app.
        assertNull(follow("https://webapp.example/about"))
        assertEquals("https://webapp.example/about", loaded(main))
    }

    @Test
    fun offlineShowsNoInternetScreenUntilReconnected() {
        // Recreating and then destroying an activity must leave no network callback registered, so
        // each instance unregisters the one it adds.
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate().destroy()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // The current network info is kept so it can be restored after simulating no connection.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val main = open(Intent().putExtra("putExtraUrlPath", "cart"))
        assertEquals(View.VISIBLE, main.binding.constraintNoInternet.visibility)
        assertEquals(View.GONE, main.binding.myWebView.visibility)
        assertEquals("НЕТ ИНТЕРНЕТ СОЕДИНЕНИЯ", snackbarText(main))

        shadowOf(cm).setActiveNetworkInfo(network)
        // Firing onAvailable on every registered callback stands in for the system reporting a
        // network.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertEquals("СОЕДИНЕНИЕ ВОССТАНОВЛЕНО", snackbarText(main))

        // The reconnect button loads the path from the launch extra ("cart") again.
        main.binding.btnReconnect.performClick()
        assertEquals("https://webapp.example/cart", loaded(main))
        // The no-internet panel is still shown at 2999 ms and hidden at 3000 ms, so it is hidden
        // after a delay of exactly three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(2999, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, main.binding.constraintNoInternet.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, main.binding.constraintNoInternet.visibility)
        assertEquals(View.VISIBLE, main.binding.myWebView.visibility)

        val web = main.binding.myWebView
        // An error with code -2 (WebViewClient.ERROR_HOST_LOOKUP) shows the no-internet panel
        // again.
        shadowOf(web).webViewClient.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", web.url!!)
        assertEquals(View.VISIBLE, main.binding.constraintNoInternet.visibility)
    }

    @Test
    fun notificationsOffAskForThem() {
        // With notifications switched off, each open shows a dialog asking for them.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        open()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(app.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))

        open()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Уведомления ОТКЛЮЧЕНЫ", ShadowToast.getTextOfLatestToast())
        open()
        ShadowDialog.getLatestDialog().cancel()
        idle()
        // Declining and then cancelling the dialog each show a toast, so cancelling counts as
        // declining.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun withoutPlayServicesNoPushTokenIsAsked() {
        // Robolectric's default GoogleApiAvailabilityLight does not report Play services as
        // available, so no token is requested and the fallback text is kept.
        assertEquals("Not support GMS or HMS", open().tokenForFirebase)
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class, TokenFetchFails::class])
    fun failedPushTokenFetchSetsNoCookie() {
        open()
        // When the token fetch fails, no cookie is set for the web app's URL.
        assertNull(CookieManager.getInstance().getCookie("https://webapp.example"))
    }

    @Test
    fun backGoesThroughHistoryThenTwoPressesClose() {
        val main = open()
        val web = main.binding.myWebView
        // The history ends on the local 404 page, so that entry is the current one.
        listOf("https://webapp.example", "https://webapp.example/page", "file:///android_asset/404.html")
            .forEach { shadowOf(web).pushEntryToHistory(it) }
        // One press from the 404 page moves two entries back, past /page, to the first entry.
        main.onBackPressed()
        assertEquals("https://webapp.example", web.url)

        // With no history left, the first press only warns with a toast and the second finishes
        // the activity.
        main.onBackPressed()
        assertEquals("Нажмите еще раз для выхода", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
