/*
 * Hosts the web app in a WebView and builds the start URL from a deep-link path or from an extra
 * passed on by the splash screen. It keeps an offline panel and a connection snackbar in step with
 * network state. onCreate wires everything in order: it resolves the path, prompts for
 * notification permission, fetches the messaging token into a cookie for that URL, sets the
 * WebView clients, and registers a network callback and a receiver for push broadcasts, which
 * onDestroy later unregisters. Link routing hands dial, mail and two external hosts to other apps
 * and loads every other URL in place.
 */
package tr.com.jaltaria.app

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import tr.com.jaltaria.app.databinding.ActivityMainBinding
import tr.com.jaltaria.app.push.PushService

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    /**
     * Time of the last back press on the root page, used for the two-second double-press exit
     * window.
     */
    private var backPressedTime: Long = 0
    /**
     * Assigned only later, from the token listener, or to a fixed text when Play services are
     * absent; reading it before then throws because it is lateinit.
     */
    lateinit var tokenForFirebase: String
    lateinit var tokenHmsFromThread: String
    lateinit var tokenPushServiceType: String
    /**
     * Assigned inside onCreate through also, so that onDestroy can unregister the same callback
     * instance.
     */
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * Reacts only to broadcasts whose action extra equals ACTION_SHOW_MESSAGE; a missing message
     * extra becomes the text "null" through toString.
     */
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra(PushService.KEY_ACTION) == PushService.ACTION_SHOW_MESSAGE) {
                showErrorAlertDialog(intent.getStringExtra(PushService.KEY_MESSAGE).toString())
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)


        if (!isOnline()) {
            showNoInternetScreen()
        }
        // getStringExtra gives null when the extra is absent, and toString turns that into the
        // literal "null", which the branch below maps back to an empty path.
        var path = intent.getStringExtra("putExtraUrlPath").toString()
        // A deep-link Uri takes precedence over the extra.
        if (intent.data != null) {
            path = intent.data?.path.toString()
        } else if (path == "null") {
            path = ""
        }
        // Ensures a single slash joins host and path: the extra "catalog/5" becomes "/catalog/5",
        // while an empty path leaves the bare site root.
        if (path.isNotEmpty() && !path.startsWith("/")) {
            path = "/$path"
        }
        val url = "https://webapp.example$path"
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(this)
        if (!notificationManager.areNotificationsEnabled()) {
            showRequestAlertDialog("Для работы приложения необходимо разрешение на получение уведомлений.")

        }
        //Firebase
        if (isOnline()) {
            if (isGmsAvailable(this)) {
                // The listener completes asynchronously, usually after loadUrl below, so the
                // cookie accompanies only requests made after the token arrives.
                FirebaseMessaging.getInstance().token.addOnCompleteListener {
                    if (!it.isSuccessful) {
                        // On failure the exception text is stored in place of a token and no
                        // cookie is written.
                        tokenForFirebase = it.exception.toString()
                        tokenPushServiceType = "GMS"
                    } else {
                        Log.e("MyLog", "Token GMS -> " + it.result)
                        tokenForFirebase = it.result
                        tokenPushServiceType = "GMS"
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setCookie(
                            url,
                            "push_token=$tokenForFirebase; path=/"
                        )
                    }
                }
            } else {
                tokenForFirebase = "Not support GMS or HMS"
            }

        }
//Firebase
        if (binding.myWebView != null) {

            // The site needs JavaScript and DOM storage; overview mode fits wide pages to the
            // screen width.
            val webSettings: WebSettings = binding.myWebView.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.loadWithOverviewMode = true

            binding.myWebView.webViewClient = WebViewClient()
            binding.myWebView.loadUrl(url)

            // Fallback that hides the spinner after ten seconds even if progress never reports
            // 100.
            Handler().postDelayed(
                Runnable {
                    binding.myProgressBar.visibility = View.GONE

                }, 10000
            )

            // Shows the refresh indicator for one second, then reloads through
            // customReloadWebView, which does nothing while offline.
            binding.swipe.setOnRefreshListener {
                binding.swipe.isRefreshing = true
                Handler().postDelayed(
                    Runnable {
                        binding.swipe.isRefreshing = false
                        customReloadWebView()
                    },
                    1000
                )
            }

            binding.myWebView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // The spinner is visible for any progress below 100 and hidden at 100;
                    // onPageFinished hides it as well.
                    if (newProgress == 100) {
                        binding.myProgressBar.visibility = View.GONE
                    } else {
                        binding.myProgressBar.visibility = View.VISIBLE
                    }
                }
            }



            // Each navigation start and each history update rechecks connectivity and switches to
            // the offline panel when no network is active.
            binding.myWebView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    if (view != null) {
                        if (!isOnline()) {
                            showNoInternetScreen()
                        }
                    } else {
                        binding.myProgressBar.visibility = View.VISIBLE
                    }
                }

                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    super.doUpdateVisitedHistory(view, url, isReload)
                    if (view != null) {
                        if (!isOnline()) {
                            showNoInternetScreen()
                        }
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    binding.myProgressBar.visibility = View.GONE
                }


                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                }


                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // Only an error for the page's own URL counts, so a failed subresource keeps
                    // the WebView shown; a DNS failure is taken as having no connection.
                    if (view.url.equals(failingUrl)) {
                        if (description == "net::ERR_NAME_NOT_RESOLVED") {
                            showNoInternetScreen()
                        }
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (url.startsWith("tel:")) {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        // A device with no dialer gets a toast instead of a crash.
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(view.context, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show()
                        }
                    } else if (url.contains("mailto:")) {
                        try {
                            view.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(view.context, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show()
                        }
                    } else if (url.contains("tg:")) {
                        // tg: links are swallowed
                    } else if (url.contains("https://t.me")) {
                        // URLs on these two hosts open through ACTION_VIEW in whatever app handles
                        // them, instead of inside the WebView.
                        view.context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url)
                            )
                        )
                    } else if (url.contains("https://vk.com")) {
                        view.context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url)
                            )
                        )
                    } else {
                        view.loadUrl(url)
                    }
                    return true
                }

            }
        }



        // The initial state is 1 if offline, with a red persistent snackbar shown, and 0
        // otherwise; both callbacks pass this value through myCheckIsInternetOnline, so the green
        // "restored" snackbar appears only after a recorded disconnect.
        var itWasDisconnected = myCheckIsInternetOnline(0)
        val cm =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerNetworkCallback(
            NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)
                }

                override fun onLost(network: Network) {
                    itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)
                }
            }.also { networkCallback = it }
        )

        // Reloads the current URL and hides the offline panel three seconds later, but only if a
        // network was active at the moment of the click.
        binding.btnReconnect.setOnClickListener {
            customReloadWebView()
        }
        // From Android 13 the receiver is registered as not exported, so it does not receive
        // broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushReceiver, IntentFilter(PushService.INTENT_FILTER), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pushReceiver, IntentFilter(PushService.INTENT_FILTER))
        }
    }

    /**
     * Undoes both registrations made at the end of onCreate; networkCallback must have been
     * assigned there, or the lateinit read throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(pushReceiver)
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
    }

    /**
     * Writes in-memory cookies, including push_token, to persistent storage so they outlive the
     * process.
     */
    override fun onPause() {
        super.onPause()
        val cookieManager = CookieManager.getInstance()
        cookieManager.flush()

    }

    /**
     * Reloads whatever URL the WebView last held; while offline nothing happens and the offline
     * panel stays up.
     */
    private fun customReloadWebView(){
        if (isOnline()) {
            binding.myWebView.loadUrl(binding.myWebView.url.toString())
            Handler().postDelayed(
                Runnable {
                    hideNoInternetScreen()

                },
                3000
            )
        }
    }

    /**
     * Swaps the WebView for the offline panel; hideNoInternetScreen reverses the swap.
     */
    private fun showNoInternetScreen() {

        binding.constraintNoInternet.visibility = View.VISIBLE
        binding.myWebView.visibility = View.GONE
    }

    private fun hideNoInternetScreen() {
        binding.constraintNoInternet.visibility = View.GONE
        binding.myWebView.visibility = View.VISIBLE
    }

    /**
     * Показать простой алерт
     */
    private fun showErrorAlertDialog(messageText: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(messageText)
        builder.setPositiveButton("OK") { dialog, which ->

        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()

    }

    /**
     * The positive button opens this app's notification settings, using the public action and
     * package extra on Android O and above and the raw action string with package and uid extras
     * below it; the negative button and cancelling only show a toast.
     */
    private fun showRequestAlertDialog(messageText: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(messageText)
        builder.setPositiveButton("Разрешить") { dialog, which ->
            val intent = Intent()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    builder.context.packageName
                )
            } else {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", builder.context.packageName)
                intent.putExtra("app_uid", builder.context.applicationInfo.uid)
            }

            builder.context.startActivity(intent)
        }

        builder.setNegativeButton("Отказать") { dialog, which ->
            Toast.makeText(this, "Уведомления ОТКЛЮЧЕНЫ", Toast.LENGTH_SHORT).show()
        }

        builder.setOnCancelListener() {
            Toast.makeText(this, "Уведомления ОТКЛЮЧЕНЫ", Toast.LENGTH_SHORT).show()
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()

    }



    /**
     * Keeps a two-state flag: 1 means a disconnect was shown, 0 means not. For example, starting
     * offline gives 1, the next call while online returns 0 and shows the green snackbar, and a
     * further call with 0 while online shows nothing; each new Snackbar replaces the one on
     * screen.
     */
    fun myCheckIsInternetOnline(itWasDisconnected: Int): Int {
        var itWasDisconnected = itWasDisconnected
        if (!isOnline()) {
            Snackbar.make(binding.root, "НЕТ ИНТЕРНЕТ СОЕДИНЕНИЯ", Snackbar.LENGTH_INDEFINITE)
                .setTextColor(Color.WHITE).setBackgroundTint(Color.RED).show()
            itWasDisconnected = 1
        } else {
            if (itWasDisconnected == 1) {
                itWasDisconnected = 0
                Snackbar.make(binding.root, "СОЕДИНЕНИЕ ВОССТАНОВЛЕНО", Snackbar.LENGTH_LONG)
                    .setTextColor(Color.WHITE).setBackgroundTint(Color.parseColor("#00aa00")).show()

            }
        }
        return itWasDisconnected
    }

    /**
     * Counts any active network as online, whether or not it actually reaches the internet.
     */
    private fun isOnline(): Boolean {
        val connMgr =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null
    }

    /**
     * True only when Play services report SUCCESS; a null context gives false.
     */
    private fun isGmsAvailable(context: Context?): Boolean {
        var availabilityGMS = false
        if (context != null) { // смотрим существует ли GMS-сервис на устройстве
            val playServicesResponse = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
            availabilityGMS = playServicesResponse == ConnectionResult.SUCCESS
        }
        Log.i("MyLOG", "isGmsAvailable: $availabilityGMS")
        return availabilityGMS
    }




    /**
     * Back first walks the WebView history. On the root page, a second press within 2000 ms of the
     * previous press closes the task; the timestamp is reset on every root press, so presses at 0
     * and 1500 ms exit, while presses at 0 and 2500 ms only show the toast again.
     */
    override fun onBackPressed() {
        if (binding.myWebView.canGoBack()) {
            // On the bundled 404 asset it steps back twice, skipping the error page together with
            // the entry that led to it.
            if (binding.myWebView.url.toString() == "file:///android_asset/404.html")
                binding.myWebView.goBack()
            binding.myWebView.goBack()
        } else {
            if (backPressedTime + 2000 > System.currentTimeMillis()) { // Активити закрывается, когда двойное нажатие происходит в временном интервале 2000 мс.
                finishAffinity()
            } else {
                Toast.makeText(
                    applicationContext,
                    "Нажмите еще раз для выхода",
                    Toast.LENGTH_SHORT
                ).show()
            }
            backPressedTime = System.currentTimeMillis()
        }
    }
}
