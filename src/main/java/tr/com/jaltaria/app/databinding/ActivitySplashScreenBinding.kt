/*
 * Builds the splash screen's view binding by inflating activity_splash_screen with no parent and
 * resolving its three views once at construction.
 */
package tr.com.jaltaria.app.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import tr.com.jaltaria.app.R

// Written by hand in place of the view-binding class that the Android Gradle plugin would generate.
class ActivitySplashScreenBinding(val root: LinearLayout) {
    /**
     * A missing id fails here with a NullPointerException rather than later at first use.
     */
    val imageView = root.findViewById<ImageView>(R.id.imageView)!!
    val textView = root.findViewById<TextView>(R.id.textView)!!
    val progress = root.findViewById<ProgressBar>(R.id.progress)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySplashScreenBinding(inflater.inflate(R.layout.activity_splash_screen, null) as LinearLayout)
    }
}
