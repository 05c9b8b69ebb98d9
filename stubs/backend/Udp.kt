// Stand-in for the app's backend (which cannot be had here): its UDP side. It only plays the other
// side of the app's framing: the get_server gateway on 8888 (as GatewayUdpClient packs it), the
// AUDP transport (frames as AudpCodec packs and parses them) and the KCP transport (through the
// kcp replacement's server). App payloads go to BackendStandIn.onApp.
package stubs.backend

import com.example.chuanbao.network.AudpCodec
import kcp.KcpServer
import kcp.KcpServerHandler
import kcp.KcpServerSession
import org.json.JSONObject
import stubs.backend.BackendStandIn.Link
import stubs.backend.BackendStandIn.record
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32

internal object Udp {
    private const val MAGIC = 0x55AA55AA

    private fun bind(port: Int) = DatagramSocket(InetSocketAddress(BackendStandIn.address, port))

    private fun loop(name: String, s: DatagramSocket, onDatagram: (ByteArray, SocketAddress) -> Unit) {
        Thread({
            val buf = ByteArray(65536)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try {
                    s.receive(p)
                    onDatagram(buf.copyOf(p.length), p.socketAddress)
                } catch (e: Exception) {
                    if (!s.isClosed) e.printStackTrace()
                }
            }
        }, name).apply { isDaemon = true }.start()
    }

    private fun crc(b: ByteArray, len: Int) = CRC32().apply { update(b, 0, len) }.value.toInt()

    /** get_server: [magic][version 2][command 2][request id 4][body length 4][body][CRC32], big-endian. */
    fun startGateway() {
        val s = bind(8888)
        loop("standin-gateway", s) { d, from ->
            val b = ByteBuffer.wrap(d)
            if (d.size < 20 || b.getInt(0) != MAGIC) return@loop
            val len = b.getInt(12)
            if (len < 0 || d.size < 20 + len || crc(d, 16 + len) != b.getInt(16 + len)) return@loop
            val body = getServer(JSONObject(String(d, 16, len, Charsets.UTF_8)), s.localAddress.hostAddress).toByteArray()
            val out = ByteBuffer.allocate(20 + body.size).putInt(MAGIC).putShort(b.getShort(4)).putShort(b.getShort(6))
                .putInt(b.getInt(8)).putInt(body.size).put(body)
            out.putInt(crc(out.array(), 16 + body.size))
            s.send(DatagramPacket(out.array(), out.capacity(), from))
        }
    }

    /** A new session for the device; AUDP is offered when the device asks for it (want_audp). */
    private fun getServer(dev: JSONObject, ip: String): String {
        val session = UUID.randomUUID().toString()
        val uuid = dev.optString("uuid")
        BackendStandIn.sessions[session] = uuid
        BackendStandIn.knownUsers.add(uuid)
        dev.optString("md5").takeIf { it.isNotEmpty() }?.let { BackendStandIn.md5ToUuid[it] = uuid }
        val audp = dev.optInt("want_audp") == 1
        record("get_server", "uuid" to uuid, "session" to session, "want_audp" to audp)
        val data = JSONObject().put("ip", ip).put("port", BackendStandIn.kcpPort).put("session", session)
            .put("proto", if (audp) "audp" else "kcp").put("audp_port", BackendStandIn.audpPort)
        return JSONObject().put("data", data).toString()
    }

    private class AudpLink(val s: DatagramSocket, val cookie: Int) : Link("audp") {
        @Volatile var remote: SocketAddress? = null
        @Volatile var peerUuid = 0
        private var txSeq = 1
        /** Seqs of reliable frames already handled (only the receive thread uses it). */
        val seen = LinkedHashSet<Int>()

        /** Sent unreliable, so the client never has to ack the stand-in. */
        @Synchronized
        override fun send(app: ByteArray) = sendRaw(AudpCodec.pack(peerUuid, cookie, txSeq++, app[0].toInt() and 0xFF, app))

        override fun sendRaw(datagram: ByteArray) {
            remote?.let { s.send(DatagramPacket(datagram, datagram.size, it)) }
        }
    }

    private val audpLinks = ConcurrentHashMap<Int, AudpLink>()

    fun startAudp(): Int {
        val s = bind(0)
        loop("standin-audp", s) { d, from ->
            val h = AudpCodec.parse(d) ?: return@loop
            if (h.ack || h.nack) return@loop
            // The cookie must be the CRC32 of a session the gateway gave out.
            if (BackendStandIn.sessions.keys.none { AudpCodec.cookieFromSession(it) == h.cookie }) {
                val err = BackendStandIn.abcd(h.type, AudpCodec.ERR_AUTH_FAILED, "bad cookie")
                s.send(DatagramPacket(err, err.size, from))
                record("error_sent", "code" to AudpCodec.ERR_AUTH_FAILED, "form" to "RAW", "transport" to "audp", "why" to "bad cookie")
                return@loop
            }
            if (h.type == 0x05 && BackendStandIn.dropAudpHellos) return@loop record("hello_dropped", "seq" to h.seq)
            val link = audpLinks.getOrPut(h.cookie) { AudpLink(s, h.cookie) }
            link.remote = from
            link.peerUuid = h.uuid
            if (h.reliable) {
                link.sendRaw(AudpCodec.packAck(h.uuid, h.cookie, h.seq, h.type))
                // A resent frame is acked again but handled once.
                val fresh = link.seen.add(h.seq)
                if (link.seen.size > 256) link.seen.remove(link.seen.first())
                if (!fresh) return@loop
            }
            BackendStandIn.onApp(link, h.payload, h.cookie)
        }
        return s.localPort
    }

    private class KcpLink(val s: KcpServerSession) : Link("kcp") {
        override fun send(app: ByteArray) = s.send(app)
        override fun sendRaw(datagram: ByteArray) = s.sendRaw(datagram)
    }

    private val kcpLinks = ConcurrentHashMap<KcpServerSession, KcpLink>()

    fun startKcp(): Int = KcpServer().start(0, address = BackendStandIn.address, handler = object : KcpServerHandler {
        override fun onMessage(session: KcpServerSession, data: ByteArray) {
            if (data.firstOrNull() == 0x05.toByte() && BackendStandIn.dropKcpHellos) return record("hello_dropped", "transport" to "kcp")
            BackendStandIn.onApp(kcpLinks.getOrPut(session) { KcpLink(session) }, data, null)
        }
    })
}
