/*
 * Launches MainActivity before each test and runs the talk runnables directly on the test thread.
 * idle() then runs the delayed main-looper work. Checks read the scroll holder's views, the
 * conversations pages and the activity's state fields.
 */
package com.example.chuanbao

import android.os.Looper
import app.actions.ConversationState
import app.actions.MainActivityTask
import app.actions.SentenceAudioRunnable
import app.actions.TranscriptRunnable
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the talk jobs rest on: sentence reveal, transcript typing, pages, barge-in expiry. */
@RunWith(RobolectricTestRunner::class)
class ConversationRulesTest {
    lateinit var a: MainActivity

    @Before
    fun start() {
        a = TestApp.launchMain()
    }

    /**
     * Runs the main-looper work due within ms, 5 s by default, without waiting in real time.
     */
    private fun idle(ms: Long = 5000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun shown() = a.scrollHolder!!.txtAi.text.toString()

    @Test
    fun answerSentencesShowWhenTheirAudioStarts() {
        val t = a.currentTalkId
        // Answer text (not user speech) for sentence i of talk t.
        fun sentence(i: Int, s: String) = TranscriptRunnable(t, a, false, s, i).run()
        sentence(0, "一。")
        sentence(1, "二。")
        sentence(2, "三。")
        SentenceAudioRunnable(t + 1, a, 2).run() // another talk's audio
        idle()
        // Texts alone show nothing until audio of their own talk arrives.
        assertEquals("", shown())
        SentenceAudioRunnable(t, a, 1).run()
        SentenceAudioRunnable(t, a, 1).run()
        idle()
        // Audio index 1 reveals sentences 0 and 1, each followed by a blank line; the repeat adds
        // nothing.
        assertEquals("一。\n\n二。\n\n", shown())
        // Audio of a sentence whose text comes later: the text shows as soon as it arrives.
        SentenceAudioRunnable(t, a, 3).run()
        sentence(3, "四。")
        sentence(4, "五。")
        idle()
        // Audio index 3 came before its text, so sentence 3 shows when it arrives, while sentence
        // 4 waits for its own audio.
        assertEquals("一。\n\n二。\n\n三。\n\n四。\n\n", shown())
    }

    @Test
    fun userTranscriptTypesOnlyWhatIsNew() {
        val t = a.currentTalkId
        val view = a.scrollHolder!!.txtUser
        TranscriptRunnable(t, a, true, "你好", -1).run()
        idle()
        TranscriptRunnable(t, a, true, "你好吗", -1).run()
        idle()
        assertEquals("你好吗", view.text.toString())
        // A text that does not extend the shown one replaces it, and the older talk's text is
        // dropped.
        TranscriptRunnable(t, a, true, "再见", -1).run()
        TranscriptRunnable(t - 1, a, true, "旧的", -1).run()
        idle()
        assertEquals("再见", view.text.toString())
        assertEquals("再见", a.conversations.last().userText)
    }

    @Test
    fun newTalkGetsAPageUnlessTheLastIsEmptyOrJustStarted() {
        a.startNewTalk(false) // the empty first page is reused
        assertEquals(listOf(a.currentTalkId), a.conversations.map { it.talkId })
        a.conversations.last().aiText = "答"
        // An answered page with the last start 5 s ago gets a new page.
        a.lastStartTime = System.currentTimeMillis() - 5000
        a.startNewTalk(false)
        assertEquals(2, a.conversations.size)
        a.conversations.last().aiText = "答"
        a.lastStartTime = System.currentTimeMillis() - 500 // within 1.2 s: the last page is reused
        // Reusing the page moves it to the new talk id and clears its answer, and bindTalkId of
        // that id adds no page.
        a.startNewTalk(false)
        idle()
        assertEquals(2, a.conversations.size)
        assertEquals(a.currentTalkId, a.conversations.last().talkId)
        assertEquals("", a.conversations.last().aiText)
        a.bindTalkId(a.currentTalkId)
        assertEquals(2, a.conversations.size)
    }

    @Test
    fun bargeInWithoutConfirmationExpiresAfterThreeSeconds() {
        a.talkActive = true
        a.ignoreInterruption = true
        a.setResponseState(ConversationState.AI_PLAYING)
        // Kind 15 leaves the state unchanged while the barge-in is unconfirmed.
        MainActivityTask(a, 15, 0).run() // the voice ended during a speculative barge-in
        assertEquals(ConversationState.AI_PLAYING, a.chatState)
        // The flag lasts 3 s: it is still set at 2900 ms and cleared by 3100 ms.
        idle(2900)
        assertTrue(a.ignoreInterruption)
        idle(200)
        assertFalse(a.ignoreInterruption)
        MainActivityTask(a, 2, 0).run() // a late 0x10 no longer fades anything
        assertEquals(ConversationState.AI_PLAYING, a.chatState)
    }
}
