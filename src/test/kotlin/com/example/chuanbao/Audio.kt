package com.example.chuanbao

import android.media.AudioTrack
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's microphone under Robolectric: AudioRecord reads what was [say]d, then silence,
 * paced like a microphone (16 kHz, real time). The speech is espeak-ng's (src/test/resources).
 */
object Mic {
    val speech: ShortArray by lazy {
        val b = Mic::class.java.getResourceAsStream("/speech16k.raw")!!.readBytes()
        ShortArray(b.size / 2) { ((b[2 * it + 1].toInt() shl 8) or (b[2 * it].toInt() and 0xFF)).toShort() }
    }
    private val queue = ConcurrentLinkedQueue<Short>()

    /** Samples read from the microphone since [install]. */
    val read = java.util.concurrent.atomic.AtomicLong()

    fun silence(ms: Int) = ShortArray(ms * 16)

    fun say(vararg parts: ShortArray) = parts.forEach { p -> p.forEach { queue.add(it) } }

    fun ms(samples: Int) = samples / 16L

    private val sources = java.util.WeakHashMap<Any, ShadowAudioRecord.AudioRecordSource>()

    /** Plugs the microphone in: every new AudioRecord gets its own paced source. */
    fun install() {
        queue.clear()
        read.set(0)
        ShadowAudioRecord.setSourceProvider { rec ->
            synchronized(sources) { sources.getOrPut(rec) { source() } }
        }
    }

    private fun source() = object : ShadowAudioRecord.AudioRecordSource {
        val start = System.nanoTime()
        var served = 0L

        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            val wait = (start + served * 1_000_000_000L / 16000 - System.nanoTime()) / 1_000_000
            if (wait > 0) Thread.sleep(wait)
            for (i in 0 until n) a[off + i] = queue.poll() ?: 0
            served += n
            read.addAndGet(n.toLong())
            return n
        }
    }
}

/** The device's speaker: AudioTrack takes PCM in real time (24 kHz, blocking) and counts it. */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(a: ShortArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
        Thread.sleep(n / 24L)
        played.addAndGet(n)
        return n
    }

    companion object {
        val played = AtomicInteger()
    }
}
