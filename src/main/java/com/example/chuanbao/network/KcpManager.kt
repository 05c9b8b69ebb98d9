/*
 * Wraps one KCP client session and forwards its events to a KcpDataListener. connect tears down
 * any earlier session, configures and opens a new one, and uses the token as the conversation id.
 * The library then calls handleReceive, onConnected, handleClose and handleException, which keep
 * the volatile isConnected in step; it turns true only in onConnected. send writes only while that
 * flag is true, and stop releases the session and the client.
 */
package com.example.chuanbao.network

import android.util.Log
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.net.InetSocketAddress
import kcp.ChannelConfig
import kcp.KcpClient
import kcp.KcpListener
import kcp.Ukcp

class KcpManager(private val listener: KcpDataListener) : KcpListener {
    private val TAG = "KcpManager"
    private var kcpClient: KcpClient? = null
    private var ukcp: Ukcp? = null

    // 连接状态
    @Volatile
    var isConnected = false

    interface KcpDataListener {
        fun onReceived(data: ByteArray)
        fun onDisconnected(reason: String)
        fun onConnected()
        fun onRawUdpError(errorCode: Int, message: String)
    }

    /**
     * 连接服务器
     */
    fun connect(ip: String, port: Int, token: Int) {
        // Keeps at most one client and session alive per manager.
        this.stop() // 先停止之前的连接
        try {
            kcpClient = KcpClient()

            val config = ChannelConfig().apply {
                // nodelay, interval, resend, nc
                nodelay(true, 20, 2, true)
                setSndwnd(64)
                setRcvwnd(64)
                setMtu(1400)

                // 原始 UDP 错误监听
                setRawErrorListener { errorCode, msg ->
                    Log.w(TAG, "Raw UDP Error intercepted: code=$errorCode, msg=$msg")
                    listener.onRawUdpError(errorCode, msg!!)
                }
            }

            kcpClient?.init(config)
            ukcp = kcpClient?.connect(InetSocketAddress(ip, port), config, this)
            // The token becomes the KCP conversation id of the session returned by connect.
            ukcp?.setConv(token)

        } catch (e: Exception) {
            Log.e(TAG, "Connect failed", e)
            listener.onDisconnected(e.message ?: "Unknown error")
            isConnected = false
        }
    }

    override fun handleReceive(buf: ByteBuf, ukcp: Ukcp?) {
        // Copies the readable bytes out so the listener gets its own array, separate from the
        // ByteBuf.
        val data = ByteArray(buf.readableBytes())
        buf.readBytes(data)
        listener.onReceived(data)
    }

    override fun onConnected(ukcp: Ukcp?) {
        isConnected = true
        listener.onConnected()
    }

    override fun handleClose(ukcp: Ukcp?) {
        isConnected = false
        listener.onDisconnected("Closed")
    }

    override fun handleException(e: Throwable?, ukcp: Ukcp?) {
        Log.e(TAG, "KCP Exception", e)
        isConnected = false
        listener.onDisconnected(e?.message ?: "Exception")
    }

    /**
     * 发送数据
     */
    fun send(data: ByteArray) {
        // Data sent before onConnected or after stop is dropped without notice.
        if (!isConnected || ukcp == null) return
        val buf = Unpooled.wrappedBuffer(data)
        ukcp?.write(buf)
    }

    fun stop() {
        // The flag is cleared first so send() calls return early during teardown; the session is
        // closed before its client is stopped.
        isConnected = false
        ukcp?.close()
        kcpClient?.stop()
        ukcp = null
        kcpClient = null
    }
}
