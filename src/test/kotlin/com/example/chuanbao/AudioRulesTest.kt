/*
 * Drives AudioHelper and AudioProcessor under Robolectric with the Speaker shadow and the Mic
 * source, checking timing rules by sleeping and counting. Player tests feed queueAudio packets
 * made of a two-byte big-endian sentence index plus one Opus frame, or the two bytes alone as an
 * end marker. Recording tests install Mic so that each AudioRecord reads paced 16 kHz samples.
 */
package com.example.chuanbao

import android.media.AudioManager
import com.example.chuanbao.media.AudioHelper
import com.example.chuanbao.media.AudioProcessor
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AudioHelper's player queue and end markers, the voice detector, and the silence count. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class AudioRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Opus frames (60 ms) of the speech clip. */
    private fun frames(n: Int): List<ByteArray> {
        // Each frame covers 960 samples of the 16 kHz clip, which is 60 ms, and frame n starts at
        // sample n*960. The output buffer is reused, and copyOf keeps only the encoded length, so
        // each list element is its own array.
        val enc = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        val out = ByteArray(4096)
        return (0 until n).map { out.copyOf(enc.encode(Mic.speech, it * 960, 960, out, 0, out.size)) }
    }

    @Test
    fun playerAnnouncesEachSentenceAndStopsAtTheEndMarker() {
        val h = AudioHelper(ctx) {}
        val starts = CopyOnWriteArrayList<Pair<Int, Int>>()
        val ended = CountDownLatch(1)
        h.sentenceListener = { s, t -> starts.add(s to t) }
        h.onPlaybackEnd = { ended.countDown() }
        val f = frames(5)
        // Speaker.played is a companion counter shared by every test, so only its growth from here
        // is compared.
        val before = Speaker.played.get()
        h.startPlayer()
        // [sentence index 2 BE][opus] of talk 60, then sentence 1 of talk 61, then the end marker.
        h.queueAudio(byteArrayOf(0, 0) + f[0], 60)
        h.queueAudio(byteArrayOf(0, 0) + f[1], 60)
        h.queueAudio(byteArrayOf(0, 1) + f[2], 60)
        h.queueAudio(byteArrayOf(0, 1) + f[3], 61)
        h.queueAudio(byteArrayOf(0, 0), 61)
        assertTrue(ended.await(5, SECONDS))
        // A start is reported when the sentence index or the talk changes. Two frames of sentence
        // 0 give one start, and sentence 1 of talk 61 counts again after sentence 1 of talk 60.
        assertEquals(listOf(0 to 60, 1 to 60, 1 to 61), starts)
        // Four frames were played, each 60 ms at the speaker's 24 kHz, which is 1440 samples.
        assertEquals(4 * 1440, Speaker.played.get() - before)
        // What is queued when the queue is cleared is never played, its end marker included.
        h.duckPlayback()
        h.queueAudio(byteArrayOf(0, 2) + f[4], 61)
        h.queueAudio(byteArrayOf(0, 0), 61)
        h.clearQueue()
        Thread.sleep(300)
        assertEquals(4 * 1440, Speaker.played.get() - before)
        assertEquals(3, starts.size)
        h.stopPlayer()
    }

    @Test
    fun playerHoldsWhileFocusIsLostAndStopsForRealtime() {
        val h = AudioHelper(ctx) {}
        val played = CopyOnWriteArrayList<Int>()
        val ended = CountDownLatch(1)
        h.sentenceListener = { s, _ -> played.add(s) }
        h.onPlaybackEnd = { ended.countDown() }
        val f = frames(2)
        h.startPlayer()
        // The loop is then waiting in take() when focus goes.
        Thread.sleep(200)
        // Another app takes focus for a while: nothing plays until it is given back.
        val focus = shadowOf(ctx.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        h.queueAudio(byteArrayOf(0, 1) + f[0], 0)
        Thread.sleep(300)
        assertEquals(listOf<Int>(), played)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        h.queueAudio(byteArrayOf(0, 0), 0)
        assertTrue(ended.await(5, SECONDS))
        // After the transient loss the frame was held rather than dropped: sentence 1 plays once
        // focus is gained.
        assertEquals(listOf(1), played)
        // Realtime recording stops the player: focus is given up and what is queued waits.
        Mic.install()
        h.startRecord(true)
        assertTrue(shadowOf(ctx.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest != null)
        Thread.sleep(100)
        h.queueAudio(byteArrayOf(0, 2) + f[1], 0)
        Thread.sleep(300)
        assertEquals(listOf(1), played)
        h.stopRecord()
    }

    @Test
    fun recordingStartedAgainRunsOneLoop() {
        Mic.install()
        val frames = AtomicInteger()
        val h = AudioHelper(ctx) { frames.incrementAndGet() }
        h.startRecord()
        Thread.sleep(100)
        h.stopRecord()
        h.startRecord()
        // The count is reset after the second start, so frames from the first short run are not
        // counted.
        frames.set(0)
        // Each AudioRecord reads its own source paced at 16 kHz, so 960 ms yields 16 frames of 960
        // samples. A second live loop would roughly double that, and 18 allows two frames of
        // slack.
        Thread.sleep(960)
        h.stopRecord()
        // One loop encodes at most 16 frames of 60 ms in 960 ms, two loops twice as many.
        assertTrue("${frames.get()} frames", frames.get() <= 18)
    }

    @Test
    fun voiceDetectorHearsSpeechButNotSilence() {
        val p = AudioProcessor(ctx, 0)
        // Counts the whole 512-sample chunks (32 ms each) that the detector marks as voiced. One
        // second of silence is 31 chunks.
        fun heard(pcm: ShortArray) = (0 until pcm.size / 512).count { p.processCaptureStream(pcm.copyOfRange(it * 512, it * 512 + 512)) }
        assertEquals(0, heard(Mic.silence(1000)))
        assertTrue(heard(Mic.speech) > Mic.speech.size / 512 / 2)
        assertFalse(p.processCaptureStream(ShortArray(480)))
        p.release()
    }

    @Test
    fun utteranceEndsAfter22SilentFrames() {
        val heard = Mic.speech + Mic.silence(1500)
        val p = AudioProcessor(ctx, 0)
        // The index of the last chunk heard as speech, found on a separate processor before the
        // same audio plays through the microphone.
        val last = (0 until heard.size / 512).last { p.processCaptureStream(heard.copyOfRange(it * 512, it * 512 + 512)) }
        p.release()
        Mic.install()
        Mic.say(heard)
        val h = AudioHelper(ctx) {}
        val events = CopyOnWriteArrayList<String>()
        val end = CountDownLatch(1)
        h.onSpeechStart = { events.add("start") }
        // Mic.read / 512 turns the samples served so far into chunks read when the end fired.
        h.onVadEnd = { events.add("end at ${Mic.read.get() / 512}"); end.countDown() }
        h.startRecord(true)
        assertTrue(end.await(5, SECONDS))
        h.stopRecord()
        // Chunks 0 to last make last+1, so the end comes on the 22nd silent chunk, about 704 ms
        // into the 1500 ms of silence. Speech start fires once before it.
        assertEquals(listOf("start", "end at ${last + 1 + 22}"), events)
    }
}
