/*
 * Robolectric test for the launcher entry: it resolves the launch activity from the manifest and
 * checks that the splash screen opens MainActivity after 1.5 seconds, passing the deep link on and
 * renaming the "path" extra to "putExtraUrlPath". Pausing the Choreographer makes animation frames
 * advance only with the looper clock, so the progress bar can be checked at fixed times.
 */
package tr.com.jaltaria.app

import android.app.Activity
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    @Test
    fun launcherShowsSplashThenOpensMainWithDeepLinkAndPath() {
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .setData(Uri.parse("https://webapp.example/news/1")).putExtra("path", "catalog")
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get() as SplashScreenActivity
        // The progress bar runs from 0 to 1000.
        assertEquals(1000, splash.binding.progress.max)
        // Nothing is started at 1499 ms; the main screen starts exactly at 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1499, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Uri.parse("https://webapp.example/news/1"), main.data)
        assertEquals("catalog", main.getStringExtra("putExtraUrlPath"))
        // Two more seconds after the hand-off, the progress animation has reached its maximum of
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(1000, splash.binding.progress.progress)
    }
}
