package com.example.chuanbao

import ai.joymind.chat.R
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.actions.ConversationState
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.service.FloatingWindowService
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
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class FloatingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun touch(v: View, action: Int, x: Float = 100f, y: Float = 100f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun ball(s: FloatingWindowService) = s.floatingView.findViewById<View>(R.id.root_floating_view)

    @Test
    fun holdingTheBallTalksThroughTheMainScreen() {
        Mic.install()
        Mic.say(Mic.speech)
        BackendStandIn.clearEvents()
        val main = TestApp.launchMain()
        TestApp.waitFor(20, "hello") { BackendStandIn.events("hello").isNotEmpty() }
        val s = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        val overlays = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(s.windowManager).views
        assertTrue(overlays.containsAll(listOf(s.floatingView, s.statusView)))

        touch(ball(s), MotionEvent.ACTION_DOWN)
        TestApp.waitFor(what = "talk start") { BackendStandIn.events("talk_start").isNotEmpty() }
        assertEquals(s.getString(R.string.listening), s.tvStatus.text.toString())
        assertEquals(View.VISIBLE, s.statusView.visibility)
        val spoken = System.currentTimeMillis() + Mic.ms(Mic.speech.size)
        TestApp.waitFor(what = "speech") { System.currentTimeMillis() > spoken }
        touch(ball(s), MotionEvent.ACTION_UP)
        TestApp.waitFor(what = "talk stop") { BackendStandIn.events("talk_stop").isNotEmpty() }
        assertEquals(s.getString(R.string.thinking), s.tvStatus.text.toString())
        TestApp.waitFor(what = "user text in the bar") { s.tvContent.text.startsWith("收") }
        TestApp.waitFor(20, "answer in the bar") { s.tvStatus.text == s.getString(R.string.floating_ai) }
        TestApp.waitFor(what = "answer text") { s.tvContent.text.startsWith("我听到了") }
        TestApp.waitFor(20, "bar fades") { s.statusView.visibility == View.GONE }

        // Two taps on the bar open the main screen.
        repeat(2) { touch(s.statusView, MotionEvent.ACTION_DOWN); touch(s.statusView, MotionEvent.ACTION_UP) }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Dragging the held ball far cancels the talk.
        touch(ball(s), MotionEvent.ACTION_DOWN)
        TestApp.waitFor(what = "second talk") { main.chatState == ConversationState.LISTENING }
        touch(ball(s), MotionEvent.ACTION_MOVE, 300f, 100f)
        assertFalse(s.isPressed || ChatManager.isFloatingPttActive())
        TestApp.waitFor(what = "cancelled") { main.chatState == ConversationState.IDLE }
    }

    @Test
    fun withoutMainScreenTheBarSaysReconnectingAndDragSavesPlace() {
        TestApp.logIn()
        ChatManager.setMainActivityPttCallback(null)
        val s = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        touch(ball(s), MotionEvent.ACTION_DOWN)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(s.getString(R.string.floating_reconnecting), s.tvStatus.text.toString())
        assertFalse(ChatManager.isFloatingPttActive())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertEquals(View.GONE, s.statusView.visibility)

        touch(ball(s), MotionEvent.ACTION_MOVE, 300f, 50f)
        touch(ball(s), MotionEvent.ACTION_UP, 300f, 50f)
        val prefs = app.getSharedPreferences("app_prefs", 0)
        assertEquals("custom", prefs.getString("floating_pos", null))
        s.onDestroy()
        val next = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        val p = next.floatingView.layoutParams as WindowManager.LayoutParams
        assertEquals(220 to 250, p.x to p.y)
    }

    @Test
    fun bootStartsTheServiceOnlyWithAutoStart() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertNull(shadowOf(app).nextStartedService)
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("auto_start", true).commit()
        app.sendBroadcast(boot)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
