/*
 * Encodes and decodes the 20-byte little-endian AUDP header and its payload, plus a separate
 * big-endian error frame starting 0xAB 0xCD and a bare 7-byte heartbeat. pack writes magic, uuid,
 * cookie, seq, a byte with version in the high nibble and flags in the low one, type, and a 16-bit
 * payload length. packAck and packNack build on pack, and parseWithReason reverses it, naming a
 * reason for each rejection. Cookie derivation, retry and timing constants, and sequence
 * comparison also live here for callers that manage sessions.
 */
package com.example.chuanbao.network

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

object AudpCodec {
    const val MAGIC = 0x50445541 // 'AUDP' little-endian
    const val HEADER_LEN = 20
    const val CTRL_MAX_RETRIES = 3
    /**
     * Each retry list doubles its delay, and the control list has one delay per allowed retry.
     */
    val CTRL_RETRY_DELAYS_MS = longArrayOf(80, 160, 320)
    val HELLO_RETRY_DELAYS_MS = longArrayOf(200, 400, 800, 1600)
    const val HELLO_GIVEUP_MS = 5000L
    const val HEARTBEAT_INTERVAL_MS = 5000L
    const val HANDLER_ALIVE_MS = 180000L
    const val SEQ_WINDOW = 64
    const val NACK_MAX_AGE_MS = 120L

    const val ERR_NO_CONFIG = 1
    const val ERR_AUTH_FAILED = 2
    const val ERR_SESSION_EXPIRED = 7

    const val FLAG_NACK = 0x02
    const val FLAG_ACK = 0x04
    const val FLAG_RELIABLE = 0x08

    // 调试用的固定 session_id / cookie
    const val GOLDEN_SESSION = "01234567-89ab-cdef-0123-456789abcdef"
    const val GOLDEN_COOKIE = 0x4A8A81CF

    const val VER_V1 = 1

    // 以 session 字符串的 CRC32 作为 cookie
    fun cookieFromSession(session: String): Int {
        val crc = CRC32()
        crc.update(session.toByteArray(Charsets.UTF_8))
        // CRC32 gives an unsigned 32-bit value in a Long; toInt keeps the low 32 bits, so values
        // of 2^31 or more come out negative.
        return crc.value.toInt()
    }

    // 仅在 enforce 为 true 时比较 cookie
    fun cookieMatches(received: Int, expected: Int, enforce: Boolean): Boolean =
        !enforce || received == expected

    /**
     * In what parseWithReason returns, exactly one of header and reason is non-null.
     */
    data class ParseResult(val header: Header?, val reason: String?)

    // magic 默认 MAGIC，可传入其它值覆盖。
    fun pack(
        uuid: Int,
        cookie: Int,
        seq: Int,
        type: Int,
        payload: ByteArray = ByteArray(0),
        flags: Int = 0,
        version: Int = 1,
        magic: Int = MAGIC,
        // 默认值 = 真实 payload.size；可显式传入不一致的值，写入时取低 16 位。
        payloadLenField: Int = payload.size
    ): ByteArray {
        val len = payload.size
        val b = ByteBuffer.allocate(HEADER_LEN + len).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(magic)
        b.putInt(uuid)
        b.putInt(cookie)
        b.putInt(seq)
        /**
         * Only four bits of each survive: version 1 with FLAG_ACK gives 0x14, and a version of 17
         * would be written as 1.
         */
        b.put((((version and 0x0F) shl 4) or (flags and 0x0F)).toByte())
        b.put((type and 0xFF).toByte())
        /**
         * Only this field is masked, while the buffer is sized from the real payload; if its low
         * 16 bits differ from payload.size, parseWithReason rejects the packet as bad_len.
         */
        b.putShort((payloadLenField and 0xFFFF).toShort())
        b.put(payload)
        return b.array()
    }

    /**
     * An ACK echoes the acknowledged event's seq and type with an empty payload.
     */
    fun packAck(uuid: Int, cookie: Int, eventSeq: Int, eventType: Int): ByteArray =
        pack(uuid, cookie, eventSeq, eventType, flags = FLAG_ACK)

    fun packNack(uuid: Int, cookie: Int, seqRef: Int, reason: Int): ByteArray {
        val payload = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(seqRef)
            .put((reason and 0xFF).toByte())
            .array()
        // The NACK payload is 5 bytes: the referenced seq as a little-endian int32, then the low
        // byte of reason; the header's seq and type are both 0.
        return pack(uuid, cookie, 0, 0, payload, flags = FLAG_NACK)
    }

    // 7 字节心跳：前 5 字节固定为 01 00 00 00 00，
    // 末两字节分别取两个参数的低 8 位。
    fun packHeartbeat(remainSec: Int = 0, totalSec: Int = 0): ByteArray {
        val b = ByteArray(7)
        b[0] = 0x01
        b[1] = 0x00
        b[2] = 0x00
        b[3] = 0x00
        b[4] = 0x00
        // Values wrap to one byte, so 300 is sent as 44.
        b[5] = (remainSec and 0xFF).toByte()
        b[6] = (totalSec and 0xFF).toByte()
        return b
    }

    // 只返回解析出的 Header，解析失败时为 null。
    fun parse(bytes: ByteArray): Header? = parseWithReason(bytes).header

    fun parseWithReason(bytes: ByteArray): ParseResult {
        // Checks run in order (short input, magic, version, exact total length, then flag
        // combinations), and the first failure names the reason.
        if (bytes.size < HEADER_LEN) return ParseResult(null, "bad_len")
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val magic = b.int
        if (magic != MAGIC) return ParseResult(null, "bad_magic")
        val uuid = b.int
        val cookie = b.int
        val seq = b.int
        val verFlags = b.get().toInt() and 0xFF
        val type = b.get().toInt() and 0xFF
        val payloadLen = b.short.toInt() and 0xFFFF
        // 版本号必须 == VER_V1，其它全部拒
        val version = (verFlags shr 4) and 0x0F
        if (version != VER_V1) return ParseResult(null, "bad_ver")
        // The length must match exactly, so trailing bytes after the declared payload are rejected
        // rather than ignored, under the same reason as too-short input.
        if (bytes.size != HEADER_LEN + payloadLen) return ParseResult(null, "bad_len")
        val flags = verFlags and 0x0F
        val isAck = (flags and FLAG_ACK) != 0
        val isNack = (flags and FLAG_NACK) != 0
        val isReliable = (flags and FLAG_RELIABLE) != 0
        // ACK 和 NACK 同时置位非法
        if (isAck && isNack) return ParseResult(null, "bad_flags")
        // ACK/NACK 包不能同时带 RELIABLE 标志
        if ((isAck || isNack) && isReliable) return ParseResult(null, "bad_flags")
        // The payload is copied out, so the Header does not share the caller's array.
        val payload = if (payloadLen == 0) ByteArray(0)
            else bytes.copyOfRange(HEADER_LEN, HEADER_LEN + payloadLen)
        return ParseResult(
            Header(magic, uuid, cookie, seq, version, flags, type, payloadLen, payload),
            null
        )
    }

    data class Header(
        // 魔数，固定为 'AUDP'（小端 0x50445541）
        val magic: Int,
        val uuid: Int,
        val cookie: Int,
        val seq: Int,
        // 版本号，非 VER_V1 的包在解析时被拒
        val version: Int,
        // 标志位：ACK / NACK / RELIABLE
        val flags: Int,
        // 包类型
        val type: Int,
        // payload 长度
        val length: Int,
        // 负载数据
        val payload: ByteArray
    ) {
        val ack: Boolean get() = (flags and FLAG_ACK) != 0
        val nack: Boolean get() = (flags and FLAG_NACK) != 0
        val reliable: Boolean get() = (flags and FLAG_RELIABLE) != 0
    }

    /**
     * 以 0xAB 0xCD 开头的原始错误报文
     */
    data class RawError(
        val cmdType: Int,     // offset=2
        val errorCode: Int,   // offset=3
        val message: String,  // offset=6
    )

    /**
     * parseAbcd：解析 6 字节头（2 字节标识 0xABCD + 1 字节 cmd_type + 1 字节 error_code + 2 字节消息长度）及其后的消息。
     * 短于 6 / 不是 0xABCD 开头 → null；消息长度越界 → 空消息。
     */
    fun parseAbcd(bytes: ByteArray): RawError? {
        /**
         * Unlike the AUDP header, this frame is read big-endian and is recognised only by its
         * first two bytes.
         */
        if (bytes.size < 6 || !looksLikeAbcd(bytes)) return null
        val lb = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        lb.short // offset=0 标识 0xABCD，跳过
        val cmdType = lb.get().toInt() and 0xFF      // offset=2
        val errorCode = lb.get().toInt() and 0xFF    // offset=3
        val msgLen = lb.short.toInt() and 0xFFFF            // offset=4，消息长度 2 字节
        /**
         * A declared length longer than the bytes present yields an empty message rather than a
         * partial one; for example, 8 bytes declaring length 5 give "".
         */
        val message = if (bytes.size >= 6 + msgLen && msgLen > 0) {
            String(bytes, 6, msgLen, Charsets.UTF_8)
        } else ""                                        // offset=6
        return RawError(cmdType, errorCode, message)
    }

    fun looksLikeAbcd(bytes: ByteArray): Boolean =
        bytes.size >= 2 &&
            (bytes[0].toInt() and 0xFF) == 0xAB &&
            (bytes[1].toInt() and 0xFF) == 0xCD

    /**
     * Types 50 and above are never reliable; below 50, every type except 1 is, so 0 and 2 through
     * 49 return true.
     */
    fun isUplinkReliable(type: Int): Boolean = when {
        type >= 50 -> false
        else -> type != 1
    }

    // uint32 环形比较：返回 (seq - other) 的 int 符号。>0 = seq 在 other 之后
    fun seqCmp(seq: Int, other: Int): Int = seq - other
}
