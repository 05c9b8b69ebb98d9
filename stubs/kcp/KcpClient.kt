// Stand-in for the KCP library's client side, written here because no served version has
// ChannelConfig.setRawErrorListener. KcpClient.init opens one UDP socket and one daemon thread
// that receives datagrams and runs the retransmit timer (every `interval` ms) for its sessions
// (Ukcp); listeners are called from that thread. onConnected fires on the first timer tick after
// connect, with no handshake. A datagram starting 0xAB 0xCD is not KCP: it is read as
// [AB CD][cmd][error code][length 2, big-endian][UTF-8 message] and handed to the raw error listener.
package kcp

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

fun interface RawErrorListener {
    fun onRawError(errorCode: Int, msg: String?)
}

interface KcpListener {
    fun handleReceive(buf: ByteBuf, ukcp: Ukcp?)
    fun onConnected(ukcp: Ukcp?)
    fun handleClose(ukcp: Ukcp?)
    fun handleException(e: Throwable?, ukcp: Ukcp?)
}

class ChannelConfig {
    internal var nodelay = false
    internal var interval = 100
    internal var resend = 0
    internal var sndwnd = 32
    internal var rcvwnd = 128
    internal var mtu = 1400
    internal var rawErrorListener: RawErrorListener? = null

    /** nc (no congestion control) changes nothing: this stand-in has no congestion window. */
    fun nodelay(nodelay: Boolean, interval: Int, resend: Int, nc: Boolean) {
        this.nodelay = nodelay
        this.interval = interval
        this.resend = resend
    }

    fun setSndwnd(sndwnd: Int) { this.sndwnd = sndwnd }
    fun setRcvwnd(rcvwnd: Int) { this.rcvwnd = rcvwnd }
    fun setMtu(mtu: Int) { this.mtu = mtu }
    fun setRawErrorListener(listener: RawErrorListener) { rawErrorListener = listener }
}

class Ukcp internal constructor(
    private val client: KcpClient,
    remote: InetSocketAddress,
    config: ChannelConfig,
    internal val listener: KcpListener,
) {
    internal val arq = Arq(0, config.mtu, config.sndwnd, config.rcvwnd, config.nodelay, config.interval, config.resend) {
        try {
            client.socket?.send(DatagramPacket(it, it.size, remote))
        } catch (_: IOException) {
            // Lost like any datagram; the retransmit timer covers it.
        }
    }
    internal var announced = false
    @Volatile
    private var closed = false

    fun setConv(conv: Int) { arq.conv = conv }

    /** Queues the readable bytes of buf as one message; the buffer itself is left untouched. */
    fun write(buf: ByteBuf): Boolean {
        if (closed) return false
        val data = ByteArray(buf.readableBytes())
        buf.getBytes(buf.readerIndex(), data)
        arq.send(data)
        return true
    }

    fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        client.sessions.remove(this)
        listener.handleClose(this)
    }
}

class KcpClient {
    @Volatile
    internal var socket: DatagramSocket? = null
    internal val sessions = CopyOnWriteArrayList<Ukcp>()
    private var rawErrorListener: RawErrorListener? = null
    private var interval = 100

    fun init(config: ChannelConfig) {
        val s = DatagramSocket()
        socket = s
        rawErrorListener = config.rawErrorListener
        interval = config.interval.coerceAtLeast(1)
        s.soTimeout = interval
        Thread({ loop(s) }, "kcp-client").apply { isDaemon = true }.start()
    }

    fun connect(remote: InetSocketAddress, config: ChannelConfig, listener: KcpListener): Ukcp {
        checkNotNull(socket) { "KcpClient.init was not called" }
        return Ukcp(this, remote, config, listener).also { sessions.add(it) }
    }

    fun stop() {
        sessions.forEach { it.close() }
        socket?.close()
        socket = null
    }

    private fun loop(s: DatagramSocket) {
        val p = DatagramPacket(ByteArray(65536), 65536)
        var next = System.currentTimeMillis() + interval
        while (!s.isClosed) {
            try {
                s.receive(p)
                dispatch(p)
            } catch (_: SocketTimeoutException) {
            } catch (e: IOException) {
                if (!s.isClosed) sessions.forEach { it.listener.handleException(e, it); it.close() }
                break
            } catch (e: RuntimeException) {
                sessions.forEach { it.listener.handleException(e, it) }
            }
            val now = System.currentTimeMillis()
            if (now < next) continue
            next = now + interval
            for (u in sessions) {
                if (!u.announced) {
                    u.announced = true
                    call(u) { u.listener.onConnected(u) }
                }
                u.arq.flush(now)
                if (u.arq.dead) u.close()
            }
        }
    }

    private fun dispatch(p: DatagramPacket) {
        val d = p.data
        val len = p.length
        if (len >= 2 && d[0] == 0xAB.toByte() && d[1] == 0xCD.toByte()) {
            if (len < 6) return
            val msgLen = ((d[4].toInt() and 0xFF) shl 8) or (d[5].toInt() and 0xFF)
            val msg = if (msgLen in 1..len - 6) String(d, 6, msgLen, Charsets.UTF_8) else ""
            rawErrorListener?.onRawError(d[3].toInt() and 0xFF, msg)
            return
        }
        val conv = Arq.convOf(d, len) ?: return
        for (u in sessions) {
            if (u.arq.conv != conv) continue
            for (m in u.arq.input(ByteBuffer.wrap(d, 0, len))) call(u) { u.listener.handleReceive(Unpooled.wrappedBuffer(m), u) }
        }
    }

    private fun call(u: Ukcp, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            u.listener.handleException(e, u)
        }
    }
}
