// Stand-in for the KCP library, written here because no served version has
// ChannelConfig.setRawErrorListener. This file is the shared core: a small ARQ that gives one
// conversation (conv) a reliable, ordered message channel over UDP. Each datagram is one segment,
// header big-endian: conv(4) cmd(1) frg(2) wnd(2) sn(4) una(4) len(2), then len bytes of data.
// A message is cut into segments of at most mtu bytes; frg counts the fragments still to come.
// PUSH carries data and is answered by an ACK of its sn; una (next expected sn) acks everything
// before it. Unacked segments are sent again when their timeout passes or when `resend` segments
// sent after them have been acked; a segment sent DEAD_LINK times without an ack kills the link.
package kcp

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.TreeMap

internal class Arq(
    @Volatile var conv: Int,
    mtu: Int,
    private val sndWnd: Int,
    private val rcvWnd: Int,
    private val nodelay: Boolean,
    private val interval: Int,
    private val fastResend: Int,
    private val output: (ByteArray) -> Unit,
) {
    private class Seg(val sn: Int, val frg: Int, val data: ByteArray) {
        var xmit = 0
        var skipped = 0
        var rto = 0L
        var sentAt = 0L
        var sentOrder = 0L
        var resendAt = 0L
    }

    private val mss = mtu - HEAD
    private val sndQueue = ArrayDeque<Seg>()
    private val sndBuf = TreeMap<Int, Seg>()
    private val rcvBuf = HashMap<Int, Seg>()
    private val partial = ByteArrayOutputStream()
    private var sndNxt = 0
    private var rcvNxt = 0
    private var rmtWnd = rcvWnd
    private val minRto = if (nodelay) 30L else 100L
    private var srtt = 0L
    private var rto = 200L
    private var sends = 0L
    var dead = false
        private set

    @Synchronized
    fun send(data: ByteArray) {
        val count = maxOf(1, (data.size + mss - 1) / mss)
        for (i in 0 until count) {
            val part = data.copyOfRange(i * mss, minOf(data.size, (i + 1) * mss))
            sndQueue.addLast(Seg(sndNxt++, count - 1 - i, part))
        }
        flush(System.currentTimeMillis())
    }

    /** Takes one datagram of this conv; returns the messages it completes, in order. */
    @Synchronized
    fun input(b: ByteBuffer): List<ByteArray> {
        val done = ArrayList<ByteArray>()
        if (b.remaining() < HEAD || b.int != conv) return done
        val cmd = b.get().toInt()
        val frg = b.short.toInt() and 0xFFFF
        rmtWnd = maxOf(1, b.short.toInt() and 0xFFFF)
        val sn = b.int
        val una = b.int
        val len = b.short.toInt() and 0xFFFF
        if (len > b.remaining()) return done
        if (cmd == ACK) {
            val now = System.currentTimeMillis()
            val acked = sndBuf.remove(sn)
            if (acked != null) {
                if (acked.xmit == 1) {
                    val rtt = now - acked.sentAt
                    srtt = if (srtt == 0L) rtt else (7 * srtt + rtt) / 8
                    rto = (2 * srtt + interval).coerceIn(minRto, 5000L)
                }
                // Only segments last sent before the acked one count as skipped by it.
                for (s in sndBuf.headMap(sn).values) if (s.sentOrder < acked.sentOrder) s.skipped++
            }
        } else if (cmd == PUSH && sn < rcvNxt + rcvWnd) {
            if (sn >= rcvNxt) rcvBuf.putIfAbsent(sn, Seg(sn, frg, ByteArray(len).also { b.get(it) }))
            while (true) {
                val s = rcvBuf.remove(rcvNxt) ?: break
                rcvNxt++
                partial.write(s.data)
                if (s.frg == 0) {
                    done.add(partial.toByteArray())
                    partial.reset()
                }
            }
            output(segment(ACK, sn, 0, EMPTY))
        }
        sndBuf.headMap(una).clear()
        flush(System.currentTimeMillis())
        return done
    }

    /** Sends what the window allows and what is due again; called on every timer tick. */
    @Synchronized
    fun flush(now: Long) {
        while (sndQueue.isNotEmpty() && sndBuf.size < minOf(sndWnd, rmtWnd)) {
            val s = sndQueue.removeFirst()
            sndBuf[s.sn] = s
        }
        for (s in sndBuf.values) {
            val due = s.xmit == 0 || now >= s.resendAt || (fastResend > 0 && s.skipped >= fastResend)
            if (!due) continue
            s.rto = if (s.xmit == 0) rto else minOf(5000L, s.rto + if (nodelay) s.rto / 2 else s.rto)
            s.xmit++
            s.skipped = 0
            s.sentAt = now
            s.sentOrder = ++sends
            s.resendAt = now + s.rto
            if (s.xmit > DEAD_LINK) dead = true
            output(segment(PUSH, s.sn, s.frg, s.data))
        }
    }

    private fun segment(cmd: Int, sn: Int, frg: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(HEAD + data.size).putInt(conv).put(cmd.toByte()).putShort(frg.toShort())
            .putShort(rcvWnd.toShort()).putInt(sn).putInt(rcvNxt).putShort(data.size.toShort()).put(data)
            .array()

    companion object {
        const val HEAD = 19
        const val PUSH = 81
        const val ACK = 82
        const val DEAD_LINK = 20
        private val EMPTY = ByteArray(0)

        fun convOf(d: ByteArray, len: Int): Int? =
            if (len < HEAD) null else ByteBuffer.wrap(d, 0, 4).int
    }
}
