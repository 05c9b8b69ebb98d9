/*
 * Drives MainActivity's talk features against BackendStandIn with a scripted Mic and Speaker. It
 * covers press and release on the talk button, taps on suggestion bubbles that are sent as text
 * chat, and the pager that gives each talk its own page. Each test starts logged in and waits for
 * the Hello. answered waits until BackendStandIn logs playback_finished for a talk and the app is
 * back to IDLE, which is when a page's texts are checked.
 */
package com.example.chuanbao

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.actions.ConversationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
        Mic.install()
        BackendStandIn.clearEvents()
        a = TestApp.launchMain()
        TestApp.waitFor(what = "hello") { BackendStandIn.events("hello").isNotEmpty() }
    }

    private fun touch(action: Int) {
        val t = SystemClock.uptimeMillis()
        // Touches land at (0, 0) with equal down and event times; only the action differs between
        // press and release.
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
            // Keeps the button held for Mic.ms(Mic.speech.size) plus 200 ms of wall time before
            // releasing it.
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
            // BackendStandIn builds the heard text from the frame count, so the page's user text
            // must start with the same count that talk_stop recorded.
            assertTrue(page.userText, page.userText.startsWith("收到 ${stop.fields["frames"]} 帧"))
            assertTrue(page.reasoningText, page.reasoningText.startsWith("用户说的是"))
            assertTrue(page.aiText, page.aiText.startsWith("我听到了你的声音") && page.aiText.endsWith("原样放给你听。\n\n"))
            assertTrue(Speaker.played.get() - played >= 24 * 1000)
            TestApp.waitFor(what = "suggestions") { page.suggestions?.firstOrNull()?.contains("收到") == true }
        }
    }

    private fun bubbles(): List<TextView> {
        val c = a.scrollHolder!!.suggestionsContainer
        // Child 0 of the container is skipped, so only children from index 1 count as bubbles; a
        // container that is not visible yields none.
        return if (c.visibility != View.VISIBLE) emptyList() else (1 until c.childCount).map { c.getChildAt(it) as TextView }
    }

    /** Taps the bubble [i] once three are shown; returns the text and the talk it started. */
    private fun tap(i: Int): Pair<String, Int> {
        TestApp.waitFor(what = "bubbles") { bubbles().size == 3 }
        val q = bubbles()[i].text.toString()
        bubbles()[i].performClick()
        // The talk id is read right after the click, so the click must have started the new talk
        // by the time it returns.
        val talk = a.currentTalkId
        answered(talk)
        return q to talk
    }

    @Test
    fun bubbleTapSendsItAsTextChatAndShowsTheAnswer() {
        val (q, talk) = tap(0)
        assertEquals(mapOf("talk" to talk, "text" to q), BackendStandIn.events("text").single().fields)
        val page = a.conversations.last()
        assertEquals(q, page.userText)
        assertTrue(page.aiText, page.aiText.startsWith("你说：「$q」。\n\n这句话一共 ${q.length} 个字。"))
        // The first bubble of the new answer quotes the start of q
        // (BackendStandIn.suggestionsFor), so this waits for this answer's bubbles and not the
        // previous ones.
        TestApp.waitFor(what = "the answer's bubbles") { bubbles().size == 3 && q.take(5) in bubbles()[0].text }
    }

    @Test
    fun eachTalkGetsItsPageAndTheLastIsBound() {
        val (q1, t1) = tap(1)
        val (q2, t2) = tap(2)
        assertEquals(listOf(t1, t2), a.conversations.map { it.talkId })
        assertEquals(listOf(q1, q2), a.conversations.map { it.userText })
        // Two talks give two pages, and the pager shows the last one, index 1.
        assertEquals(1, a.viewPager.currentItem)
        val h = a.scrollHolder!!
        // The typewriters must write into the views of the holder bound to the last page.
        assertSame(h.txtAi, a.aiTypewriter.view)
        assertSame(h.txtUser, a.userTypewriter.view)
        assertSame(h.txtReasoning, a.reasoningTypewriter.view)
        assertEquals(a.conversations[1].aiText, h.txtAi.text.toString())
        // Half a swipe back turns the last page around its left edge, edge-on.
        a.viewPager.beginFakeDrag()
        a.viewPager.fakeDragBy(a.viewPager.width / 2f)
        // Dragging right by half the width should turn the current page to about -90 degrees
        // around Y, within 15 degrees.
        assertEquals(-90f, h.itemView.rotationY, 15f)
    }
}
