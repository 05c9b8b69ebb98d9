/*
 * Checks the wire rules the network layer rests on, each against the real classes: AudpCodec
 * packing and its rejection reasons, and GatewayUdpClient's length-and-CRC framing against a
 * loopback socket that answers three times. It also checks the sealed-body round trip through
 * NetworkClient's private methods, reached by reflection, and how downlink AUDP frames turn into
 * NetworkClient.EventListener calls. The listener is a dynamic proxy that logs calls as strings
 * into a queue, so the downlink test compares one ordered list of strings.
 */
package com.example.chuanbao

import android.util.Base64
import com.example.chuanbao.network.AudpCodec
import com.example.chuanbao.network.AudpManager
import com.example.chuanbao.network.GatewayUdpClient
import com.example.chuanbao.network.NetworkClient
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the connection rests on: AUDP frames, the gateway's framing, sealed bodies, downlink frames. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * Turns ints into bytes so values above 127, such as 0xAB, can be written without casts; each
     * int keeps only its low 8 bits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * CRC32 over the first len bytes, returned as a signed Int so it compares directly with
     * ByteBuffer.getInt and can be XORed.
     */
    private fun crc(b: ByteArray, len: Int) = CRC32().apply { update(b, 0, len) }.value.toInt()

    @Test
    fun audpPackParseAndRejections() {
        val payload = bytes(5, 1, 2)
        // uuid 7, cookie 0x1234, seq 9, type 5 and the reliable flag; parse must then report
        // version 1 and length 3 for the 3-byte payload.
        val frame = AudpCodec.pack(7, 0x1234, 9, 5, payload, AudpCodec.FLAG_RELIABLE)
        assertEquals("AUDP", String(frame, 0, 4))
        assertEquals(0x18, frame[16].toInt())
        val h = AudpCodec.parse(frame)!!
        assertEquals(listOf(7, 0x1234, 9, 1, 5, 3), listOf(h.uuid, h.cookie, h.seq, h.version, h.type, h.length))
        assertTrue(h.reliable && !h.ack && !h.nack)
        assertArrayEquals(payload, h.payload)
        val ack = AudpCodec.parse(AudpCodec.packAck(7, 0x1234, 33, 5))!!
        assertTrue(ack.ack && ack.seq == 33 && ack.type == 5 && ack.length == 0)
        assertEquals(25, AudpCodec.packNack(7, 0x1234, 3, 1).size)
        assertEquals(AudpCodec.GOLDEN_COOKIE, AudpCodec.cookieFromSession(AudpCodec.GOLDEN_SESSION))
        // cookieMatches(1, 2, flag) must be true with the flag false and false with it true, while
        // equal cookies 2 and 2 match with the flag true.
        assertEquals(listOf(true, false, true), listOf(false, true).map { AudpCodec.cookieMatches(1, 2, it) } + AudpCodec.cookieMatches(2, 2, true))

        fun reason(b: ByteArray) = AudpCodec.parseWithReason(b).reason
        // The frame's size must agree exactly with its header: cut to 19 bytes, one byte extra, or
        // a length field of 4 over a 3-byte payload all give bad_len.
        assertEquals("bad_len", reason(frame.copyOf(19)))
        assertEquals("bad_len", reason(frame + 0))
        assertEquals("bad_len", reason(AudpCodec.pack(7, 1, 1, 5, payload, payloadLenField = 4)))
        assertEquals("bad_magic", reason(AudpCodec.pack(7, 1, 1, 5, payload, magic = 0x55AA55AA)))
        assertEquals("bad_ver", reason(AudpCodec.pack(7, 1, 1, 5, payload, version = 2)))
        assertEquals("bad_flags", reason(AudpCodec.pack(7, 1, 1, 5, flags = AudpCodec.FLAG_ACK or AudpCodec.FLAG_NACK)))
        assertEquals("bad_flags", reason(AudpCodec.pack(7, 1, 1, 5, flags = AudpCodec.FLAG_ACK or AudpCodec.FLAG_RELIABLE)))

        // The message 过期 is two characters of 3 UTF-8 bytes each, which matches the big-endian
        // length 0, 6 after the two code bytes.
        assertEquals(AudpCodec.RawError(5, 7, "过期"), AudpCodec.parseAbcd(bytes(0xAB, 0xCD, 5, 7, 0, 6) + "过期".toByteArray()))
        // A length of 9 with only one byte behind it still parses, with an empty message. Too few
        // header bytes, or 0xCE in place of 0xCD, gives null instead.
        assertEquals("", AudpCodec.parseAbcd(bytes(0xAB, 0xCD, 5, 7, 0, 9, 0x41))!!.message)
        assertNull(AudpCodec.parseAbcd(bytes(0xAB, 0xCD, 5, 7, 0)))
        assertNull(AudpCodec.parseAbcd(bytes(0xAB, 0xCE, 5, 7, 0, 0)))
        assertEquals(listOf(false, true, true, false), listOf(1, 5, 0x11, 50).map(AudpCodec::isUplinkReliable))
    }

    @Test
    fun gatewayFramingAndCrc() {
        val gateway = DatagramSocket(0, loopback)
        val requests = ArrayList<ByteArray>()
        thread {
            val buf = ByteArray(2048)
            // Three attempts: a damaged CRC, a body shorter than its length, then a good reply.
            for (i in 0..2) {
                val p = DatagramPacket(buf, buf.size)
                gateway.receive(p)
                requests.add(buf.copyOf(p.length))
                val body = """{"attempt":$i}""".toByteArray()
                // The reply header is magic 0x55AA55AA, shorts 1 and 2, int 1 and the body length,
                // which is one too large on attempt 1. The body follows, then a CRC32 over the 16
                // header bytes plus the body, with its low bit flipped on attempt 0.
                val out = ByteBuffer.allocate(20 + body.size).putInt(0x55AA55AA).putShort(1).putShort(2).putInt(1)
                    .putInt(body.size + if (i == 1) 1 else 0).put(body)
                out.putInt(crc(out.array(), 16 + body.size) xor if (i == 0) 1 else 0)
                gateway.send(DatagramPacket(out.array(), out.capacity(), p.socketAddress))
            }
        }
        val json = """{"uuid":"42"}"""
        // getServerInfo must retry past both damaged replies and return only the third body; the
        // later count of 3 requests confirms that it retried.
        assertEquals("""{"attempt":2}""", GatewayUdpClient().getServerInfo(loopback.hostAddress, gateway.localPort, json))
        gateway.close()
        assertEquals(3, requests.size)
        val req = ByteBuffer.wrap(requests[0])
        val len = req.getInt(12)
        // The request uses the same layout: magic, shorts 1 and 2, the JSON length at offset 12,
        // the JSON from offset 16 and a trailing CRC, so the datagram is 20 bytes plus the JSON.
        assertEquals(listOf(0x55AA55AA, 1, 2, 20 + len), listOf(req.getInt(0), req.getShort(4).toInt(), req.getShort(6).toInt(), requests[0].size))
        assertEquals(json, String(requests[0], 16, len))
        assertEquals(crc(requests[0], 16 + len), req.getInt(16 + len))
    }

    private val calls = LinkedBlockingQueue<String>()
    /**
     * Logs each call as name(args), with ByteArray arguments turned into lists so their contents
     * print. onStatusChanged is left out, and the handler returns null for every method.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkClient.EventListener::class.java)) { _, m, args ->
        val shown = args.orEmpty().map { if (it is ByteArray) it.toList() else it }
        if (m.name != "onStatusChanged") calls.add("${m.name}${shown.joinToString(",", "(", ")")}")
        null
    } as NetworkClient.EventListener

    @Test
    fun sealedBodiesRoundTrip() {
        val client = NetworkClient(listener)
        fun method(name: String, type: Class<*>) = NetworkClient::class.java.getDeclaredMethod(name, type).apply { isAccessible = true }
        val seal = method("encryptAndCompress", String::class.java)
        val open = method("decryptAndDecompress", ByteArray::class.java)
        val json = """{"session":"s","voice_id":"你好"}"""
        val sealed = seal(client, json) as ByteArray
        assertFalse(sealed.contentEquals(seal(client, json) as ByteArray))
        assertEquals(json, open(client, sealed))
        assertEquals("""{"ok":1}""", NetworkClient.decryptResponse(Base64.encodeToString(seal(client, """{"ok":1}""") as ByteArray, 0)))
        // Changing the byte at index 20 makes opening return an empty string rather than throw; a
        // blob cut to 27 bytes does the same.
        sealed[20] = (sealed[20] + 1).toByte()
        assertEquals("", open(client, sealed))
        assertEquals("", open(client, sealed.copyOf(27)))
    }

    @Test
    fun downlinkFrames() {
        val client = NetworkClient(listener)
        client.incrementTalkId()
        val server = DatagramSocket(0, loopback)
        val cookie = AudpCodec.cookieFromSession("session")
        val audp = AudpManager(client) {}
        audp.connect(loopback.hostAddress, server.localPort, 1001, cookie)
        // The client's first frame tells the stand-in side where it is.
        audp.send(bytes(0x11, 0, 0, 0, 0, 0x80, 50, 0, 0))
        val p = DatagramPacket(ByteArray(2048), 2048)
        server.receive(p)
        var seq = 1
        fun down(vararg frames: ByteArray) = frames.forEach {
            // Frames starting with 0xAB go out as raw datagrams. Every other frame is wrapped as
            // AUDP with uuid 1001, the session cookie, a seq rising from 1 and its first byte as
            // the type.
            val d = if (it[0] == 0xAB.toByte()) it else AudpCodec.pack(1001, cookie, seq++, it[0].toInt() and 0xFF, it)
            server.send(DatagramPacket(d, d.size, p.socketAddress))
        }
        val sug = """{"talk_id":50,"suggestions":["再说说","换个话题"]}""".toByteArray()
        down(
            bytes(0x07, 50) + "你好".toByteArray(), bytes(0x07, 49) + "旧的".toByteArray(),
            bytes(0x06, 50, 0, 1) + "第二句".toByteArray(),
            bytes(0x08) + """{"intent":"exit","talk_id":50}""".toByteArray(),
            bytes(0x09) + """{"content":"想","talk_id":50}""".toByteArray(),
            bytes(50, 0, 50, 7, 8), bytes(51, 0, 51, 9), bytes(50, 1, 2),
            bytes(0x0C, 50, 0, sug.size, 0) + sug,
            bytes(0x10, 52), bytes(52, 0, 52, 6),
            // Server errors with no device id to reconnect with: the session has expired.
            bytes(0x09, 1), bytes(0x0B, 2, 0, 2, 0x6E, 0x6F), bytes(0xAB, 0xCD, 5, 7, 0, 0),
        )
        // The frames for talks 49 and 51 produce no call, so they are absent from this list. Each
        // of the three error forms (0x09, 0x0B and raw 0xABCD) must report onSessionExpired.
        val expected = listOf(
            "onTalkIdChanged(50)", "onTextData(true,你好,50,-1)", "onTextData(false,第二句,50,1)",
            "onIntentReceived(exit,50)", "onReasoningData(想,50)", "onAudioData([0, 50, 7, 8],50)",
            "onAudioEnd(258,50)", "onSuggestionsReceived([再说说, 换个话题],50)",
            "onBargeInConfirmed(52)", "onAudioData([0, 52, 6],52)",
            "onSessionExpired()", "onSessionExpired()", "onSessionExpired()",
        )
        // Each expected call waits at most 5 seconds, so a missing call shows up as null in the
        // compared list instead of hanging the test.
        val got = expected.map { calls.poll(5, TimeUnit.SECONDS) }
        audp.stop()
        server.close()
        assertEquals(expected, got)
        // No further call may arrive within 200 ms.
        assertNull(calls.poll(200, TimeUnit.MILLISECONDS))
    }
}
