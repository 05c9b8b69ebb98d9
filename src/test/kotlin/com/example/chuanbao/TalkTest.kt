package com.example.chuanbao

import android.os.SystemClock
import android.view.MotionEvent
import app.actions.ConversationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

/** Jobs 6, 7, 9: hold to talk, suggestions with a bubble tap, one page per talk. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class TalkTest {
    lateinit var a: MainActivity

    @Before
    fun start() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        Mic.install()
        BackendStandIn.clearEvents()
        a = TestApp.launchMain()
        TestApp.waitFor(what = "hello") { BackendStandIn.events("hello").isNotEmpty() }
    }

    private fun touch(action: Int) {
        val t = SystemClock.uptimeMillis()
        a.btnTalk.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0f, 0f, 0))
    }

    private fun answered(talk: Int) = TestApp.waitFor(20, "answer of $talk") {
        BackendStandIn.events("playback_finished").any { it.fields["talk"] == talk } && a.chatState == ConversationState.IDLE
    }

    @Test
    fun holdToTalkTwiceGivesTwoAnsweredPages() {
        for (n in 1..2) {
            val played = Speaker.played.get()
            Mic.say(Mic.speech)
            touch(MotionEvent.ACTION_DOWN)
            assertEquals(ConversationState.LISTENING, a.chatState)
            val talk = a.currentTalkId
            val end = System.currentTimeMillis() + Mic.ms(Mic.speech.size) + 200
            TestApp.waitFor { System.currentTimeMillis() > end }
            touch(MotionEvent.ACTION_UP)
            assertEquals(ConversationState.PROCESSING, a.chatState)
            answered(talk)
            val stop = BackendStandIn.events("talk_stop").single { it.fields["talk"] == talk }
            assertTrue(stop.toString(), (stop.fields["frames"] as Int) >= 20)
            val page = a.conversations.last()
            assertEquals(n, a.conversations.size)
            assertEquals(talk, page.talkId)
            assertEquals(a.conversations.size - 1, a.viewPager.currentItem)
            assertTrue(page.userText, page.userText.startsWith("收到 ${stop.fields["frames"]} 帧"))
            assertTrue(page.reasoningText, page.reasoningText.startsWith("用户说的是"))
            assertTrue(page.aiText, page.aiText.startsWith("我听到了你的声音"))
            assertTrue(Speaker.played.get() - played >= 24 * 1000)
            TestApp.waitFor(what = "suggestions") { page.suggestions?.firstOrNull()?.contains("收到") == true }
        }
    }
}
