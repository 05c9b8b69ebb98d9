/*
 * Runs a reliable control channel and an unreliable data channel over one connected UDP socket,
 * with a receive thread and a 20 ms tick thread as the only background workers. connect opens the
 * socket and starts both workers; send routes each payload by its first byte, either straight to
 * the wire or into a queue that keeps at most one reliable message in flight. The receive thread
 * passes incoming datagrams through cookie, ACK/NACK and sequence checks before handing payloads
 * to the listener. The tick thread retransmits the in-flight message and sends heartbeats. All
 * sequence, queue and in-flight state is shared between threads under lock.
 */
package com.example.chuanbao.network

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class AudpManager(
    private val listener: KcpManager.KcpDataListener,
    private val onHelloFailed: (Int) -> Unit,
) {
    companion object {
        private const val TAG = "AudpManager"
        /**
         * Period of tick(), which paces both retransmission checks and heartbeat checks.
         */
        private const val TICK_MS = 20L
        /**
         * DatagramPacket truncates any incoming datagram longer than this many bytes.
         */
        private const val RECV_BUF = 2048

        private const val TYPE_HEARTBEAT = 1
        private const val TYPE_HELLO = 5
        private const val TYPE_BARGE = 16
    }

    /**
     * A reliable message waiting in ctrlQ for the in-flight slot to free up.
     */
    data class CtrlItem(val typ: Int, val payload: ByteArray)
    /**
     * The single reliable message awaiting an ACK: nextDue is the absolute time of the next
     * retransmit, firstSent anchors the Hello give-up timeout, and helloGen is the generation
     * handed back to onHelloFailed.
     */
    data class InFlight(
        val seq: Int,
        val typ: Int,
        val payload: ByteArray,
        var retries: Int,
        var nextDue: Long,
        val hello: Boolean,
        val firstSent: Long,
        val helloGen: Int,
    )

    /**
     * Guards every field below that is not volatile or atomic; all methods named ...Locked expect
     * the caller to hold it.
     */
    private val lock = Any()

    @Volatile
    private var socket: DatagramSocket? = null

    private var scheduler: ScheduledExecutorService? = null

    @Volatile
    private var connected = false

    @Volatile
    private var cookie = 0

    @Volatile
    private var hasCookie = false

    private var uuid = 0
    private var destIp = ""
    private var destPort = 0

    private val running = AtomicBoolean(false)

    @Volatile
    private var recvThread: Thread? = null

    private val ctrlQ = ArrayDeque<CtrlItem>()
    private var inFlight: InFlight? = null
    /**
     * Sequence numbers of in-flight messages that a barge displaced; an ACK for one of them
     * removes it here.
     */
    private val abandonedSeqs = HashSet<Int>()

    /**
     * One counter shared by reliable and unreliable sends, so every outgoing packet gets a
     * distinct seq.
     */
    private var txSeq = 1
    private var rxSeq = 0
    private var playSeq = 0
    private var playSeqTime = 0L
    private val nackedBases = HashSet<Int>()
    private var lastHeartbeatAt = 0L
    /**
     * Becomes true only once an app packet from the peer is accepted, so heartbeats start only
     * after the peer has been heard.
     */
    private var allowHeartbeat = false

    @Volatile
    private var helloWatchGen = 0

    fun getCookie(): Int = cookie
    fun getHasCookie(): Boolean = hasCookie
    fun isConnected(): Boolean = connected

    fun noteHelloWatchGen(helloWatchGen: Int) {
        this.helloWatchGen = helloWatchGen
    }

    fun clearCookie() {
        synchronized(lock) {
            cookie = 0
            hasCookie = false
        }
    }

    /**
     * Tears down any previous socket and workers first. Sequence and queue state is reset only
     * when there was no cookie or the cookie changed, so reconnecting with the same cookie keeps
     * pending control messages and counters.
     */
    fun connect(ip: String, destPort: Int, uuid: Int, cookie: Int) {
        stopSocketOnly()
        synchronized(lock) {
            if (!hasCookie || this.cookie != cookie) {
                resetSeqLocked()
            }
            this.cookie = cookie
            hasCookie = true
            this.uuid = uuid
            destIp = ip
            this.destPort = destPort
        }
        var s: DatagramSocket? = null
        try {
            s = DatagramSocket()
            s.connect(InetAddress.getByName(ip), destPort)
            // The 200 ms receive timeout lets recvLoop recheck running regularly instead of
            // blocking forever.
            s.soTimeout = 200
            socket = s
            running.set(true)
            connected = true
            startWorkers()
            listener.onConnected()
        } catch (e: Exception) {
            Log.e(TAG, "AUDP connect failed", e)
            if (socket !== s) s?.close()
            connected = false
            running.set(false)
            listener.onDisconnected(e.message ?: "AUDP connect failed")
        }
    }

    /**
     * Empty payloads and calls made while disconnected are dropped silently; the first byte
     * selects the reliable or unreliable path.
     */
    fun send(appPayload: ByteArray) {
        if (appPayload.isEmpty()) return
        if (!connected) return
        val type = appPayload[0].toInt() and 0xFF
        synchronized(lock) {
            if (AudpCodec.isUplinkReliable(type)) {
                enqueueCtrlLocked(type, appPayload)
            } else {
                sendUnreliableLocked(type, appPayload)
            }
        }
    }

    fun stop() {
        stopSocketOnly()
        synchronized(lock) {
            ctrlQ.clear()
            inFlight = null
            abandonedSeqs.clear()
            allowHeartbeat = false
        }
    }

    private fun startWorkers() {
        ensureRecvThread()
        scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "AudpTick").also { it.isDaemon = true }
        }.also {
            it.scheduleAtFixedRate({
                try {
                    tick()
                } catch (e: Exception) {
                    Log.e(TAG, "AUDP tick", e)
                }
            }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Does nothing after stop, and starts no second thread while one is alive;
     * recreateSocketLocked relies on this to revive a receive thread that has exited.
     */
    private fun ensureRecvThread() {
        if (!running.get()) return
        val t = recvThread
        if (t != null && t.isAlive) return
        recvThread = Thread({ recvLoop() }, "AudpRecv").also {
            it.isDaemon = true
            it.start()
        }
    }

    /**
     * Closing the socket makes a blocked receive throw, and with running already false the loop
     * breaks; the 400 ms join covers one full 200 ms receive timeout.
     */
    private fun stopSocketOnly() {
        running.set(false)
        connected = false
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        recvThread?.interrupt()
        try {
            recvThread?.join(400)
        } catch (_: Exception) {
        }
        recvThread = null
        scheduler?.shutdownNow()
        scheduler = null
    }

    /**
     * The buffer is reused for every packet, so each datagram is copied to its exact length before
     * it is handed on.
     */
    private fun recvLoop() {
        val buf = ByteArray(RECV_BUF)
        while (running.get()) {
            val s = socket
            if (s == null) {
                try {
                    Thread.sleep(10)
                } catch (_: InterruptedException) {
                    if (!running.get()) break
                }
                continue
            }
            try {
                val packet = DatagramPacket(buf, buf.size)
                s.receive(packet)
                if (packet.length > 0) {
                    handleDatagram(buf.copyOf(packet.length))
                }
            } catch (_: SocketTimeoutException) {
            } catch (_: InterruptedException) {
                if (!running.get()) break
            } catch (_: Exception) {
                if (!running.get()) break
            }
        }
    }

    /**
     * ABCD-style error datagrams bypass all cookie and sequence checks and go only to
     * onRawUdpError.
     */
    private fun handleDatagram(data: ByteArray) {
        if (AudpCodec.looksLikeAbcd(data)) {
            val err = AudpCodec.parseAbcd(data)
            if (err != null) {
                Log.w(TAG, "AUDP raw 0xABCD code=${err.errorCode} msg=${err.message}")
                listener.onRawUdpError(err.errorCode, err.message)
            }
            return
        }
        val h = AudpCodec.parseWithReason(data).header ?: return
        // Only the payload leaves the lock; the listener is called after it is released.
        val deliver = synchronized(lock) {
            if (!AudpCodec.cookieMatches(h.cookie, cookie, hasCookie)) {
                return@synchronized null
            }
            if (h.ack) {
                onAckLocked(h)
                return@synchronized null
            }
            if (h.nack) {
                onNackLocked(h)
                return@synchronized null
            }
            // The ACK is sent before the ordering check, so a retransmission whose first ACK was
            // lost is acknowledged again even though its payload is then dropped.
            if (h.reliable) {
                emitAckLocked(h.seq, h.type)
            }
            if (h.type == TYPE_HELLO) {
                retireHelloInFlightLocked()
            }
            // A reliable Hello with seq 1 restarts receive ordering: with rxSeq at 40 it becomes
            // 0, so acceptAppSeqLocked takes seq 1 as a new start. When rxSeq is already 1, the
            // reset is skipped and the repeat goes through the normal check.
            if (h.reliable && h.type == TYPE_HELLO && h.seq == 1 && rxSeq != 1) {
                rxSeq = 0
            }
            if (!acceptAppSeqLocked(h.seq)) {
                return@synchronized null
            }
            allowHeartbeat = true
            // Types 50 and above also pass through the playback sequence tracker.
            if (h.type >= 50) {
                if (!acceptPlaySeqLocked(h.seq)) {
                    return@synchronized null
                }
            }
            h.payload
        } ?: return
        listener.onReceived(deliver)
    }

    /**
     * rxSeq of 0 means nothing has been accepted yet, so the first seq seen is taken as is; after
     * that a packet is kept only when AudpCodec.seqCmp(seq, rxSeq) is positive.
     */
    private fun acceptAppSeqLocked(seq: Int): Boolean {
        if (rxSeq == 0) {
            rxSeq = seq
            return true
        }
        if (AudpCodec.seqCmp(seq, rxSeq) <= 0) return false
        rxSeq = seq
        return true
    }

    /**
     * Detects a single gap: with playSeq 10 and seq 12, seq 11 is NACKed once, but only if the
     * previous play packet came within NACK_MAX_AGE_MS. Once nackedBases holds more than 16
     * entries it is trimmed to its 8 largest values.
     */
    private fun acceptPlaySeqLocked(seq: Int): Boolean {
        if (playSeq != 0 && AudpCodec.seqCmp(playSeq, seq) >= 2) return false
        val now = System.currentTimeMillis()
        if (playSeq != 0 && seq == playSeq + 2) {
            val missing = playSeq + 1
            if (now - playSeqTime < AudpCodec.NACK_MAX_AGE_MS && nackedBases.add(missing)) {
                emitNackLocked(missing, 1)
            }
        }
        playSeq = seq
        playSeqTime = now
        if (nackedBases.size > 16) {
            val keep = nackedBases.sorted().takeLast(8)
            nackedBases.clear()
            nackedBases.addAll(keep)
        }
        return true
    }

    /**
     * An ACK for the in-flight seq frees the slot and sends the next queued message; any other ACK
     * only clears that seq from abandonedSeqs.
     */
    private fun onAckLocked(h: AudpCodec.Header) {
        val f = inFlight
        if (f != null && f.seq == h.seq) {
            inFlight = null
            sendNextCtrlLocked()
            return
        }
        abandonedSeqs.remove(h.seq)
    }

    private fun onNackLocked(h: AudpCodec.Header) {
        // Incoming NACKs are accepted but not acted upon.
    }

    /**
     * A Hello failure is reported on a new thread, outside the lock and off the scheduler thread,
     * which leaves the callback free to call stop or connect, and those shut this scheduler down.
     * No heartbeat is sent in a tick that reports a failure.
     */
    private fun tick() {
        if (!running.get()) return
        val now = System.currentTimeMillis()
        var helloFailGen: Int? = null
        synchronized(lock) {
            val f = inFlight
            if (f != null && now >= f.nextDue) {
                helloFailGen = retryInFlightLocked(now)
            }
            if (helloFailGen == null && allowHeartbeat && hasCookie && connected && now - lastHeartbeatAt >= AudpCodec.HEARTBEAT_INTERVAL_MS) {
                lastHeartbeatAt = now
                sendUnreliableLocked(TYPE_HEARTBEAT, AudpCodec.packHeartbeat())
            }
        }
        val fail = helloFailGen ?: return
        Thread({ onHelloFailed(fail) }, "AudpHelloFail").start()
    }

    /**
     * Retry delays are indexed by the retry count, capped at the table's last entry: with three
     * entries, retries 1, 2 and 5 use indexes 1, 2 and 2. A Hello gives up on elapsed time, while
     * other control messages give up on retry count and then let the queue advance.
     */
    private fun retryInFlightLocked(now: Long): Int? {
        val f = inFlight ?: return null
        if (f.hello) {
            if (now - f.firstSent >= AudpCodec.HELLO_GIVEUP_MS) {
                Log.w(TAG, "AUDP Hello failed after ${now - f.firstSent}ms")
                inFlight = null
                return f.helloGen
            }
            emitAppLocked(f.seq, f.typ, f.payload, reliable = true)
            f.retries++
            f.nextDue = now + AudpCodec.HELLO_RETRY_DELAYS_MS[
                minOf(f.retries, AudpCodec.HELLO_RETRY_DELAYS_MS.size - 1)
            ]
            return null
        }
        if (f.retries >= AudpCodec.CTRL_MAX_RETRIES) {
            Log.w(TAG, "AUDP ctrl give up type=${f.typ} seq=${f.seq}")
            inFlight = null
            sendNextCtrlLocked()
            return null
        }
        emitAppLocked(f.seq, f.typ, f.payload, reliable = true)
        f.retries++
        f.nextDue = now + AudpCodec.CTRL_RETRY_DELAYS_MS[
            minOf(f.retries, AudpCodec.CTRL_RETRY_DELAYS_MS.size - 1)
        ]
        return null
    }

    /**
     * Barges skip the queue. A Hello is not queued when one is already in flight or waiting, so
     * repeated Hello requests collapse into one.
     */
    private fun enqueueCtrlLocked(type: Int, payload: ByteArray) {
        if (type == TYPE_BARGE) {
            sendBargeLocked(payload)
            return
        }
        if (type == TYPE_HELLO) {
            if (inFlight != null && inFlight!!.typ == TYPE_HELLO) return
            if (ctrlQ.any { it.typ == TYPE_HELLO }) return
        }
        ctrlQ.addLast(CtrlItem(type, payload))
        if (inFlight == null) sendNextCtrlLocked()
    }

    // A barge preempts any in-flight control message and is sent immediately.
    private fun sendBargeLocked(payload: ByteArray) {
        // When a barge is already queued, the new barge replaces every queued barge at the head of
        // the queue. It stays there only if the return just below is taken.
        if (ctrlQ.any { it.typ == TYPE_BARGE }) {
            val rest = ArrayList<CtrlItem>()
            for (q in ctrlQ) {
                if (q.typ != TYPE_BARGE) rest.add(q)
            }
            ctrlQ.clear()
            ctrlQ.addFirst(CtrlItem(TYPE_BARGE, payload))
            for (q in rest) ctrlQ.addLast(q)
        }
        val f = inFlight
        // If a barge is already in flight and no barge was queued, the new barge payload is not
        // kept.
        if (f != null && f.typ == TYPE_BARGE) return
        if (f != null && f.typ != TYPE_BARGE) {
            // The displaced message is not requeued; only its seq is recorded.
            abandonedSeqs.add(f.seq)
            inFlight = null
        }
        val rest = ctrlQ.filter { it.typ != TYPE_BARGE }
        ctrlQ.clear()
        for (q in rest) ctrlQ.addLast(q)
        sendCtrlNowLocked(TYPE_BARGE, payload)
    }

    private fun sendNextCtrlLocked() {
        if (inFlight != null) return
        val next = ctrlQ.pollFirst() ?: return
        sendCtrlNowLocked(next.typ, next.payload)
    }

    /**
     * Claims the in-flight slot, so callers must make sure it is free; the first retransmit is due
     * after the first entry of the matching delay table.
     */
    private fun sendCtrlNowLocked(type: Int, payload: ByteArray) {
        val seq = txSeq++
        val now = System.currentTimeMillis()
        val isHello = type == TYPE_HELLO
        val delays = if (isHello) AudpCodec.HELLO_RETRY_DELAYS_MS else AudpCodec.CTRL_RETRY_DELAYS_MS
        inFlight = InFlight(
            seq = seq,
            typ = type,
            payload = payload,
            retries = 0,
            nextDue = now + delays[0],
            hello = isHello,
            firstSent = now,
            helloGen = if (isHello) helloWatchGen else 0,
        )
        emitAppLocked(seq, type, payload, reliable = true)
    }

    private fun sendUnreliableLocked(type: Int, payload: ByteArray) {
        emitAppLocked(txSeq++, type, payload, reliable = false)
    }

    /**
     * Any incoming Hello counts as the answer to an outgoing Hello, whatever its seq.
     */
    private fun retireHelloInFlightLocked() {
        val f = inFlight ?: return
        if (!f.hello) return
        inFlight = null
        sendNextCtrlLocked()
    }

    private fun emitAppLocked(seq: Int, type: Int, payload: ByteArray, reliable: Boolean) {
        val flags = if (reliable) AudpCodec.FLAG_RELIABLE else 0
        sendRawLocked(AudpCodec.pack(uuid, cookie, seq, type, payload, flags))
    }

    private fun emitAckLocked(seq: Int, type: Int) {
        sendRawLocked(AudpCodec.packAck(uuid, cookie, seq, type))
    }

    private fun emitNackLocked(seqRef: Int, reason: Int) {
        sendRawLocked(AudpCodec.packNack(uuid, cookie, seqRef, reason))
    }

    /**
     * A failed send rebuilds the socket and retries once; a second failure is only logged. This
     * runs under lock, so a slow rebuild holds up both the receive and tick threads.
     */
    private fun sendRawLocked(data: ByteArray) {
        val s = socket ?: return
        try {
            s.send(DatagramPacket(data, data.size))
        } catch (e: Exception) {
            Log.w(TAG, "AUDP sendto failed, recreating socket", e)
            recreateSocketLocked()
            try {
                socket?.send(DatagramPacket(data, data.size))
            } catch (e2: Exception) {
                Log.e(TAG, "AUDP sendto failed after recreate", e2)
            }
        }
    }

    /**
     * A rebuild needs a known destination and a running manager; otherwise it only marks the
     * manager disconnected.
     */
    private fun recreateSocketLocked() {
        val ip = destIp
        val port = destPort
        if (ip.isEmpty() || port <= 0 || !running.get()) {
            connected = false
            return
        }
        var s: DatagramSocket? = null
        try {
            s = DatagramSocket()
            s.connect(InetAddress.getByName(ip), port)
            s.soTimeout = 200
            val old = socket
            socket = s
            connected = true
            if (old != null && old !== s) {
                try {
                    old.close()
                } catch (_: Exception) {
                }
            }
            ensureRecvThread()
        } catch (e: Exception) {
            // If rebuilding fails, the new socket is closed and the old socket and connected
            // flag are left as they were.
            if (socket !== s) s?.close()
            if (socket == null) connected = false
            Log.e(TAG, "AUDP socket recreate failed", e)
        }
    }

    /**
     * Zeroing rxSeq and playSeq makes the next received seq of each kind be accepted
     * unconditionally, and a zero lastHeartbeatAt lets the first heartbeat go out as soon as one
     * is allowed.
     */
    private fun resetSeqLocked() {
        txSeq = 1
        rxSeq = 0
        playSeq = 0
        playSeqTime = 0L
        nackedBases.clear()
        ctrlQ.clear()
        inFlight = null
        abandonedSeqs.clear()
        allowHeartbeat = false
        lastHeartbeatAt = 0L
    }
}
