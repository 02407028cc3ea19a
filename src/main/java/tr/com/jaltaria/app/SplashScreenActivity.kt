/*
 * Plays a splash animation for 1.5 seconds, then opens MainActivity with the launching intent's
 * data Uri and its "path" extra forwarded as "putExtraUrlPath". A main-thread coroutine drives
 * both the progress animation and the delay. The Job is kept so that onDestroy can cancel it, and
 * MainActivity does not start if the splash is destroyed before the delay ends.
 */
package tr.com.jaltaria.app

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tr.com.jaltaria.app.databinding.ActivitySplashScreenBinding

class SplashScreenActivity : AppCompatActivity() {
    lateinit var binding: ActivitySplashScreenBinding
    private var job: Job? = null

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra becomes the string "null", which MainActivity maps back to an empty
        // path.
        val path = intent.getStringExtra("path").toString()

        // Get Image
        val img = binding.imageView
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide)
        img.startAnimation(animation)
        // Get textView
        val title = binding.textView
        val animation2 = AnimationUtils.loadAnimation(this, R.anim.slide2)
        title.startAnimation(animation2)
        supportActionBar?.hide()


        // Determine to start the main Activity
        job = CoroutineScope(Dispatchers.Main).launch {

 // The range of 1000 steps is animated over the same 1500 ms as the delay below, so the bar fills
 // just as the switch happens.
 binding.progress.max = 1000

val progressAnimation = ObjectAnimator.ofInt(binding.progress, "progress", 1000)
progressAnimation.setDuration(1500) // 1.5 seconds
progressAnimation.start()

        delay(1500)
        startActivity(
            Intent(
                this@SplashScreenActivity,
                MainActivity::class.java
            ).setData(this@SplashScreenActivity.intent.data)
                .putExtra("putExtraUrlPath", path)
        )
        // Removes the splash from the back stack, so back from MainActivity does not return here.
        finish()

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
    }
}
