package com.example.chuanbao

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/**
 * The app's start on its host here, Robolectric (not a test; surefire skips it unless -Pstart):
 * starts the backend stand-in, launches the launcher activity as Android would, follows the
 * activities it starts, runs the main looper for start.seconds and writes target/start.png when
 * the pom gives it native graphics (x86_64 alone).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        BackendStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var top: Activity? = null
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "8").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val controller = Robolectric.buildActivity(cls, intent).create()
                // An activity that finishes in onCreate is not started or resumed.
                if (!controller.get().isFinishing) top = controller.start().postCreate(null).resume().visible().get()
                println("Start: ${cls.simpleName}")
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            intent = shadowOf(app).nextStartedActivity
        }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("Start: no target/start.png: Robolectric's native graphics have no library for ${System.getProperty("os.arch")}")
            return
        }
        val decor = top!!.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: wrote target/start.png (${decor.width}x${decor.height})")
    }
}
