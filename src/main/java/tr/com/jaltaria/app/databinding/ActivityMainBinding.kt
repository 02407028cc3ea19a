/*
 * Builds the main screen's view binding by inflating activity_main with no parent and looking up
 * its views by id. Each lookup runs once, in declaration order, when the object is constructed.
 */
package tr.com.jaltaria.app.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import tr.com.jaltaria.app.R

// Written by hand in place of the view-binding class that the Android Gradle plugin would generate.
class ActivityMainBinding(val root: FrameLayout) {
    /**
     * The !! makes construction throw a NullPointerException if the layout lacks this id.
     */
    val myWebView = root.findViewById<WebView>(R.id.myWebView)!!
    val myProgressBar = root.findViewById<ProgressBar>(R.id.myProgressBar)!!
    val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipe)!!
    val constraintNoInternet = root.findViewById<LinearLayout>(R.id.constraintNoInternet)!!
    val btnReconnect = root.findViewById<Button>(R.id.btnReconnect)!!

    companion object {
        /**
         * The cast throws ClassCastException if the layout's root is not a FrameLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as FrameLayout)
    }
}
