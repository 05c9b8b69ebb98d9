/*
 * Runs realtime talk end to end against BackendStandIn with a scripted Mic: once the chat button
 * turns talk on, each burst of speech followed by a second of silence should open and close one
 * talk. The third utterance, spoken while the second answer is still playing, must barge in. The
 * checks read BackendStandIn's event log: three talks, a single barge_in from the second talk, no
 * playback_finished for that talk, and at least 20 frames in each talk_stop.
 */
package com.example.chuanbao

import app.actions.ConversationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

/** Job 8: realtime talk, each utterance started and ended by the voice detector, and barge-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class RealtimeTest {
    @Test
    fun voiceStartsAndEndsTalksAndBargesIn() {
        Mic.install()
        BackendStandIn.clearEvents()
        val a = TestApp.launchMain()
        TestApp.waitFor(what = "hello") { BackendStandIn.events("hello").isNotEmpty() }
        a.btnChat.performClick()
        assertTrue(a.talkActive)
        fun talks() = BackendStandIn.events("talk_start").map { it.fields["talk"] as Int }
        // True once talk i exists and the app has reported playback_finished for it.
        fun finished(i: Int) = talks().size > i && BackendStandIn.events("playback_finished").any { it.fields["talk"] == talks()[i] }
        fun utterance(what: String, done: () -> Boolean) {
            Mic.say(Mic.speech, Mic.silence(1000))
            TestApp.waitFor(20, what, done)
        }
        utterance("first answer") { finished(0) && a.chatState == ConversationState.IDLE }
        // This wait ends while the second answer is still playing, so the next utterance arrives
        // during playback.
        utterance("second answer playing") { talks().size == 2 && a.chatState == ConversationState.AI_PLAYING }
        // Speaking over the answer: a new talk, the stand-in's 0x10, the old answer stops.
        utterance("barge-in answer") { finished(2) && a.chatState == ConversationState.IDLE }
        val talks = talks()
        assertEquals(3, talks.size)
        assertEquals(talks[1], BackendStandIn.events("barge_in").single().fields["from"])
        assertEquals(talks[2], a.currentTalkId)
        assertFalse(BackendStandIn.events("playback_finished").any { it.fields["talk"] == talks[1] })
        for (t in talks) assertTrue(BackendStandIn.events("talk_stop").single { it.fields["talk"] == t }.fields["frames"] as Int >= 20)
        assertTrue(a.talkActive)
        a.btnChat.performClick()
        assertFalse(a.talkActive)
        assertEquals(ConversationState.IDLE, a.chatState)
    }
}
