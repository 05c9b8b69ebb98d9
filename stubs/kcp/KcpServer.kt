// Stand-in for the KCP library's server side, written here because no served version has
// ChannelConfig.setRawErrorListener. KcpServer binds one UDP socket (loopback unless told otherwise) and
// runs one daemon thread that receives datagrams and the retransmit timer. Sessions are keyed by
// (remote address, conv) and made by the first data segment of a new pair; each complete message
// goes to the handler on that thread. A session whose link dies (see Arq) is dropped.
package kcp

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

interface KcpServerHandler {
    fun onMessage(session: KcpServerSession, data: ByteArray)
}

class KcpServerSession internal constructor(
    private val socket: DatagramSocket,
    val conv: Int,
    val remote: InetSocketAddress,
) {
    internal val arq = Arq(conv, 1400, 128, 128, true, TICK_MS, 2) { sendRaw(it) }

    /** Reliable, ordered message to that client. */
    fun send(data: ByteArray) = arq.send(data)

    /** A plain UDP datagram to that client. */
    fun sendRaw(datagram: ByteArray) {
        try {
            socket.send(DatagramPacket(datagram, datagram.size, remote))
        } catch (_: IOException) {
            // Lost like any datagram.
        }
    }
}

private const val TICK_MS = 10

class KcpServer {
    @Volatile
    private var socket: DatagramSocket? = null
    private val sessions = ConcurrentHashMap<Pair<InetSocketAddress, Int>, KcpServerSession>()

    /** Binds address:port (0 = any free port); returns the bound port. */
    fun start(port: Int, handler: KcpServerHandler, address: InetAddress = InetAddress.getLoopbackAddress()): Int {
        val s = DatagramSocket(InetSocketAddress(address, port))
        s.soTimeout = TICK_MS
        socket = s
        Thread({ loop(s, handler) }, "kcp-server").apply { isDaemon = true }.start()
        return s.localPort
    }

    fun stop() {
        socket?.close()
        socket = null
        sessions.clear()
    }

    private fun loop(s: DatagramSocket, handler: KcpServerHandler) {
        val p = DatagramPacket(ByteArray(65536), 65536)
        var next = System.currentTimeMillis() + TICK_MS
        while (!s.isClosed) {
            try {
                s.receive(p)
                val session = sessionFor(s, p)
                for (m in session?.arq?.input(ByteBuffer.wrap(p.data, 0, p.length)).orEmpty()) {
                    try {
                        handler.onMessage(session!!, m)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (_: SocketTimeoutException) {
            } catch (e: IOException) {
                if (!s.isClosed) e.printStackTrace()
                break
            }
            val now = System.currentTimeMillis()
            if (now < next) continue
            next = now + TICK_MS
            for ((key, session) in sessions) {
                session.arq.flush(now)
                if (session.arq.dead) sessions.remove(key)
            }
        }
    }

    private fun sessionFor(s: DatagramSocket, p: DatagramPacket): KcpServerSession? {
        val conv = Arq.convOf(p.data, p.length) ?: return null
        val key = (p.socketAddress as InetSocketAddress) to conv
        return sessions[key] ?: if (p.data[4].toInt() != Arq.PUSH) null
            else KcpServerSession(s, conv, key.first).also { sessions[key] = it }
    }
}
