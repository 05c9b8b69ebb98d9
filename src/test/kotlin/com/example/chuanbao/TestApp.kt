package com.example.chuanbao

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.example.chuanbao.manager.UserManager
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** Shared steps of the job tests: a logged-in start against the backend stand-in, and waiting. */
object TestApp {
    fun logIn(userId: String = "1001", phone: String = "13800000000") {
        BackendStandIn.start()
        UserManager.init(RuntimeEnvironment.getApplication())
        UserManager.saveUser(userId, "token-$userId", phone)
    }

    fun launchMain(): MainActivity {
        logIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper (and real time, for the network threads) until [done] or [seconds]. */
    fun waitFor(seconds: Long = 10, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
