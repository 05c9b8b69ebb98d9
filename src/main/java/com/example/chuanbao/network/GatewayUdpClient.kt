/*
 * Sends one framed JSON request to a gateway over UDP and returns the JSON body of the first valid
 * reply, or null. getServerInfo builds the datagram once with packPacket. It then sends it up to
 * MAX_RETRIES times, each time waiting TIMEOUT_MS for a reply that unpackPacket checks (magic,
 * declared length, CRC32) before decoding. Both directions use the same big-endian frame: a
 * 16-byte header, the UTF-8 body, then a CRC32 of header plus body.
 */
package com.example.chuanbao.network

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.zip.CRC32

class GatewayUdpClient {

    companion object {
        private const val TAG = "GatewayUdpClient"
        /**
         * Read timeout per receive; with three attempts, a silent gateway keeps the calling thread
         * blocked for about 9 seconds before null is returned.
         */
        private const val TIMEOUT_MS = 3000
        private const val MAX_RETRIES = 3

        // Protocol Constants
        private const val MAGIC = 0x55AA55AA
        private const val VERSION: Short = 1
        private const val CMD_GET_SERVER: Short = 2
    }

    /**
     * UDP 通讯入口：发送服务器信息请求并获取 JSON 响应
     * @param host 网关地址
     * @param port 网关端口
     * @param jsonData 请求的 JSON 字符串内容
     * @return 响应的 JSON 字符串，失败时返回 null
     */
    fun getServerInfo(host: String, port: Int, jsonData: String): String? {
        // Created outside the try, so a failure to open the socket propagates to the caller
        // instead of returning null; once the try is entered, finally closes it.
        val socket = DatagramSocket()
        socket.soTimeout = TIMEOUT_MS
        try {
            val address = InetAddress.getByName(host)
            val requestId = 1
            val requestBytes = packPacket(CMD_GET_SERVER, requestId, jsonData)

            val sendPacket = DatagramPacket(requestBytes, requestBytes.size, address, port)
            // A reply longer than 2048 bytes is cut to fit this buffer, so its declared length no
            // longer fits and unpackPacket rejects it.
            val buffer = ByteArray(2048)
            val receivePacket = DatagramPacket(buffer, buffer.size)

            // Each attempt resends the same packet; a timeout, an I/O error or a rejected reply
            // only moves on to the next attempt.
            for (attempt in 0 until MAX_RETRIES) {
                try {
                    // 1. 发送
                    socket.send(sendPacket)

                    // 2. 接收
                    socket.receive(receivePacket)

                    // 3. 处理数据
                    val receivedData = Arrays.copyOf(buffer, receivePacket.length)
                    // Only magic, length and CRC are checked, so any well-formed frame is accepted
                    // whatever its command or request id.
                    val jsonResponse = unpackPacket(receivedData)
                    if (jsonResponse != null) {
                        return jsonResponse
                    } else {
                        Log.w(TAG, "My Invalid packet received")
                    }

                } catch (e: SocketTimeoutException) {
                    Log.w(TAG, "Timeout waiting for response")
                } catch (e: Exception) {
                    Log.e(TAG, "Error in transmission", e)
                }
                // 如果失败，继续下一次重试
            }
        } catch (e: Exception) {
            Log.e(TAG, "Socket error", e)
        } finally {
            socket.close()
        }
        return null
    }

    /**
     * 打包请求数据包
     */
    private fun packPacket(command: Short, requestId: Int, body: String): ByteArray {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val bodyLen = bodyBytes.size
        // For example, a body "{}" of 2 bytes gives 16 + 2 + 4 = 22 bytes.
        val totalLen = 16 + bodyLen + 4 // Header + Body + CRC

        val buffer = ByteBuffer.allocate(totalLen)
        // Header fields sit at offsets 0 magic, 4 version, 6 command, 8 request id, 12 body
        // length, with the body from 16; unpackPacket reads them in the same order.
        buffer.order(ByteOrder.BIG_ENDIAN)

        // Write Header
        buffer.putInt(MAGIC)
        buffer.putShort(VERSION)
        buffer.putShort(command)
        buffer.putInt(requestId)
        buffer.putInt(bodyLen)

        // Write Body
        buffer.put(bodyBytes)

        // Calculate CRC 覆盖 Header + Body (不含 CRC 自身)
        val crc32 = CRC32()
        crc32.update(buffer.array(), 0, 16 + bodyLen)
        // The CRC covers bytes 0 until 16 + bodyLen; CRC32.value is an unsigned 32-bit Long, and
        // toInt() keeps the same 32 bits for the big-endian write.
        buffer.putInt(crc32.value.toInt())

        return buffer.array()
    }

    /**
     * 解析响应数据包
     */
    private fun unpackPacket(data: ByteArray): String? {
        if (data.size < 20) return null

        val buffer = ByteBuffer.wrap(data)
        buffer.order(ByteOrder.BIG_ENDIAN)

        // 1. Check Magic
        val magic = buffer.int
        if (magic != MAGIC) {
            Log.e(TAG, "Invalid Magic: ${Integer.toHexString(magic)}")
            return null
        }

        // 2. Read Header Fields
        buffer.short // Version
        buffer.short // Command
        buffer.int   // RequestID
        // Version, command and request id above are read only to move to the length field; none of
        // them is compared.
        val bodyLen = buffer.int

        // 3. Verify Length
        val expectedTotalLen = 16 + bodyLen + 4
        if (data.size < expectedTotalLen) {
            Log.e(TAG, "Packet incomplete")
            return null
        }

        // 4. CRC Check
        val crc32Calc = CRC32()
        crc32Calc.update(data, 0, 16 + bodyLen)
        val calcCrcVal = crc32Calc.value.toInt()

        // The received CRC sits right after the body, at offset 16 + bodyLen, and is compared as a
        // signed int like the computed one.
        val receivedCrcVal = ByteBuffer.wrap(data, 16 + bodyLen, 4)
            .order(ByteOrder.BIG_ENDIAN)
            .int

        if (calcCrcVal != receivedCrcVal) {
            Log.e(TAG, "CRC Mismatch")
            return null
        }

        // 5. Extract Body
        val bodyBytes = ByteArray(bodyLen)
        System.arraycopy(data, 16, bodyBytes, 0, bodyLen)
        return String(bodyBytes, Charsets.UTF_8)
    }
}
