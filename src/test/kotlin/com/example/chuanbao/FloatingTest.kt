/*
 * Exercises FloatingWindowService, whose floating ball and status bar are added as overlay
 * windows. Touches on the ball drive push-to-talk through ChatManager to the main screen, and the
 * bar shows the talk status and the reply text. The Speaker shadow is installed for the whole
 * class. ChatManager's main-screen callback and floating-PTT flag outlive a single test, so the
 * test that sets them resets them at its end. The ball's place is kept in app_prefs under
 * floating_pos, which each new service instance reads.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.actions.ConversationState
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.service.FloatingWindowService
import java.time.Duration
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

    /**
     * Dispatches one synthetic touch whose down time equals its event time. x and y default to the
     * point used for every press, so moves are measured from (100, 100).
     */
    private fun touch(v: View, action: Int, x: Float = 100f, y: Float = 100f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * The touch target of the ball inside the floating overlay.
     */
    private fun ball(s: FloatingWindowService) = s.floatingView.findViewById<View>(R.id.root_floating_view)

    @Test
    fun holdingTheBallTalksThroughTheMainScreen() {
        Mic.install()
        Mic.say(Mic.speech)
        BackendStandIn.clearEvents()
        val main = TestApp.launchMain()
        // The hello event shows that the main screen has connected to the backend before the ball
        // is used.
        TestApp.waitFor(20, "hello") { BackendStandIn.events("hello").isNotEmpty() }
        val s = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        val overlays = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(s.windowManager).views
        assertTrue(overlays.containsAll(listOf(s.floatingView, s.statusView)))

        touch(ball(s), MotionEvent.ACTION_DOWN)
        TestApp.waitFor(what = "talk start") { BackendStandIn.events("talk_start").isNotEmpty() }
        assertEquals(s.getString(R.string.listening), s.tvStatus.text.toString())
        assertEquals(View.VISIBLE, s.statusView.visibility)
        // Waits the real time that the queued speech lasts, so the release does not cut the clip
        // short.
        val spoken = System.currentTimeMillis() + Mic.ms(Mic.speech.size)
        TestApp.waitFor(what = "speech") { System.currentTimeMillis() > spoken }
        // Every text the bar types is kept: a loaded main thread may type and replace one within
        // a single wait step.
        val typed = mutableListOf<String>()
        s.tvContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(e: Editable) { typed += e.toString() }
        })
        // Release switches the bar to thinking at once, before any answer arrives.
        touch(ball(s), MotionEvent.ACTION_UP)
        assertEquals(s.getString(R.string.thinking), s.tvStatus.text.toString())
        TestApp.waitFor(what = "talk stop") { BackendStandIn.events("talk_stop").isNotEmpty() }
        TestApp.waitFor(what = "user text in the bar") { typed.any { it.startsWith("收") } }
        // The status label changes to the AI label, then the answer text is typed, then the bar
        // fades.
        TestApp.waitFor(20, "answer in the bar") { s.tvStatus.text == s.getString(R.string.floating_ai) }
        TestApp.waitFor(what = "answer text") { typed.any { it.startsWith("我听到了") } }
        TestApp.waitFor(20, "bar fades") { s.statusView.visibility == View.GONE }

        // Two taps on the bar open the main screen.
        repeat(2) { touch(s.statusView, MotionEvent.ACTION_DOWN); touch(s.statusView, MotionEvent.ACTION_UP) }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Dragging the held ball far cancels the talk.
        touch(ball(s), MotionEvent.ACTION_DOWN)
        // A second press reaches the main screen, which starts listening.
        TestApp.waitFor(what = "second talk") { main.chatState == ConversationState.LISTENING }
        // A move of 200 px from the press point counts as a drag. It drops the pressed state and
        // the floating PTT flag, and the main screen returns to IDLE.
        touch(ball(s), MotionEvent.ACTION_MOVE, 300f, 100f)
        assertFalse(s.isPressed || ChatManager.isFloatingPttActive())
        TestApp.waitFor(what = "cancelled") { main.chatState == ConversationState.IDLE }
    }

    @Test
    fun withoutMainScreenTheBarSaysReconnectingAndDragSavesPlace() {
        TestApp.logIn()
        // With no main-screen callback, a press cannot talk: the bar says reconnecting, PTT stays
        // off, and the bar hides within 3 s.
        ChatManager.setMainActivityPttCallback(null)
        val prefs = app.getSharedPreferences("app_prefs", 0)
        // A saved right position makes the ball open in the bottom end corner.
        prefs.edit().putString("floating_pos", "right").commit()
        val started = Robolectric.buildService(FloatingWindowService::class.java).create()
        val s = started.get()
        assertEquals(Gravity.BOTTOM or Gravity.END, (s.floatingView.layoutParams as WindowManager.LayoutParams).gravity)
        touch(ball(s), MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(s.getString(R.string.floating_reconnecting), s.tvStatus.text.toString())
        assertFalse(ChatManager.isFloatingPttActive())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, s.statusView.visibility)

        // From the right corner's (20, 200), 200 px left and 50 up.
        touch(ball(s), MotionEvent.ACTION_MOVE, -100f, 50f)
        touch(ball(s), MotionEvent.ACTION_UP, -100f, 50f)
        // Letting go after a drag saves the custom position. A new service instance then reads
        // back the same offsets and gravity.
        assertEquals("custom", prefs.getString("floating_pos", null))
        started.destroy()
        val next = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        val p = next.floatingView.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(220, 250, Gravity.BOTTOM or Gravity.END), listOf(p.x, p.y, p.gravity))
    }

    @Test
    fun barShowsEachSentenceAsItsAudioStartsAndWhatIsLeftAtTheEnd() {
        TestApp.logIn()
        val s = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        val looper = shadowOf(Looper.getMainLooper())
        ChatManager.setFloatingPttActive(false)
        // While floating PTT is off, text data is dropped and no pending task is queued.
        s.onFloatingTextData(false, "不显示", 1, 0)
        looper.idle()
        assertTrue(s.pendingTasks.isEmpty())
        ChatManager.setFloatingPttActive(true)
        // With PTT on, each sentence's text is held back until its audio starts.
        s.onFloatingTextData(false, "第一句", 1, 0)
        s.onFloatingTextData(false, "第二句", 1, 1)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("", s.tvContent.text.toString())
        s.onFloatingSentenceStart(0, 1)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("第一句", s.tvContent.text.toString())
        // When playback ends, the text still held is shown, and the bar hides 3 s later.
        s.onFloatingPlaybackEnd()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("第二句", s.tvContent.text.toString())
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, s.statusView.visibility)
        // A press and release within the 2 s after the next reply ends keeps the bar thinking.
        s.onFloatingPlaybackEnd()
        looper.idleFor(Duration.ofSeconds(1))
        ChatManager.setMainActivityPttCallback(object : ChatManager.MainActivityPttCallback {
            override fun onFloatingPttDown() {}
            override fun onFloatingPttUp(isCancelled: Boolean) {}
        })
        touch(ball(s), MotionEvent.ACTION_DOWN)
        touch(ball(s), MotionEvent.ACTION_UP)
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, s.statusView.visibility)
        assertEquals(s.getString(R.string.thinking), s.tvStatus.text.toString())
        // Reset because ChatManager's state outlives this test.
        ChatManager.setMainActivityPttCallback(null)
        ChatManager.setFloatingPttActive(false)
    }

    @Test
    fun bootStartsTheServiceOnlyWithAutoStart() {
        // Without auto_start set in app_prefs, a boot broadcast starts no service. Once it is
        // true, the same broadcast starts FloatingWindowService.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("auto_start", true).commit()
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
