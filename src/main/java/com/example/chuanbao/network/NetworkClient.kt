/*
 * Connects the app to a voice-chat backend by registering the device over HTTPS, asking a UDP
 * gateway for a server address and session, and then opening either an AUDP or a KCP transport
 * that carries binary frames. Both transports report back through the KcpDataListener callbacks,
 * and processAppData routes each incoming frame by its first byte to the EventListener. A Hello
 * frame (type 0x05) carries the session and the merged config, and it must be accepted before
 * audio is sent live. Until then sendAudio queues packets, and the accepted reply replays them
 * together with any pendingAction. Hello timeouts, a generation counter guarded by helloGate, and
 * silentReconnect move the client back to a working transport when replies stop or the server
 * reports an error.
 */
package com.example.chuanbao.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.example.chuanbao.manager.UserManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 网络客户端，连接后端进行对话
 */
class NetworkClient(private val eventListener: EventListener) : KcpManager.KcpDataListener {

    companion object {
        private const val TAG = "NetworkClient"
        private const val GATEWAY_INIT_URL = "https://www.backend.example/api/device/init"
        private const val SERVER_URL = "https://gateway.backend.example/get_server"
        const val PRODUCT_NAME = "Android_cn"

        /**
         * Signs a value with HMAC-SHA256 and keeps only the first 16 hex characters of the
         * 64-character digest. The result is used as the sig query parameter on the user-config
         * and user-memory URLs.
         */
        fun calculateSignature(md5: String): String {
            val key = "AES_KEY_16_BYTES"
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            val secretKey = javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA256")
            mac.init(secretKey)
            val hash = mac.doFinal(md5.toByteArray())
            val hex = hash.joinToString("") { "%02x".format(it) }
            return hex.substring(0, 16)
        }

        /**
         * Undoes the framing that encryptAndCompress produces for a Base64 body: a 12-byte IV,
         * then the ciphertext, then a 16-byte GCM tag. The plaintext is inflated and decoded with
         * the platform default charset. Any failure returns an empty string, which callers treat
         * as no data.
         */
        fun decryptResponse(base64Data: String): String {
            try {
                val combined = Base64.decode(base64Data, Base64.DEFAULT)
                // Input shorter than the IV plus the tag (28 bytes) cannot hold a message, so it
                // is rejected before the cipher sees it.
                if (combined.size < 12 + 16) return ""

                val iv = combined.copyOfRange(0, 12)
                val tag = combined.copyOfRange(combined.size - 16, combined.size)
                val cipherText = combined.copyOfRange(12, combined.size - 16)

                // The GCM cipher expects the tag appended to the ciphertext, so the two parts are
                // joined again. For example, a 40-byte input gives 12 bytes of ciphertext followed
                // by the 16-byte tag.
                val inputToCrypt = cipherText + tag
                val key = "AES_KEY_16_BYTES".toByteArray()
                val spec = javax.crypto.spec.SecretKeySpec(key, "AES")
                val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
                val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, iv)
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, spec, gcmSpec)

                val decryptedCompressed = cipher.doFinal(inputToCrypt)

                // Decompress
                val inflater = java.util.zip.Inflater()
                inflater.setInput(decryptedCompressed)
                // Inflation is a single call into a 64 KiB buffer, and the returned count limits
                // the string that is built from it.
                val decompressedData = ByteArray(65536)
                val length = inflater.inflate(decompressedData)
                inflater.end()

                return String(decompressedData, 0, length)
            } catch (e: Exception) {
                Log.e(TAG, "decryptResponse Error", e)
                return ""
            }
        }

        /**
         * Returns the lower-case hex MD5 of the string's UTF-8 bytes, which is 32 characters long.
         */
        fun md5(input: String): String {
            val md = java.security.MessageDigest.getInstance("MD5")
            return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /**
         * Builds the device identity hash that getDeviceJson sends as md5 and that serves as the
         * user-config path id. It concatenates the uuid, the stored user id (or a fixed fallback
         * string when none is stored), the product name and a constant suffix.
         */
        fun getCalculatedMd5(uuid: String): String {
            val userId = UserManager.getUserId() ?: "02:00:00:00:00:00"
            return md5(uuid + userId + PRODUCT_NAME + "MD5_SALT_PLACEHOLDER")
        }
    }

    /**
     * Defines the callbacks to the UI layer. Only onStatusChanged is posted to the main thread by
     * this class. The other callbacks run on whichever thread is receiving data, running a worker,
     * or calling the public method.
     */
    interface EventListener {
        fun onStatusChanged(message: String)
        fun onSessionExpired()
        fun onTalkIdChanged(talkId: Int)
        fun onAudioData(data: ByteArray, talkId: Int)
        fun onAudioEnd(errorCode: Int, talkId: Int)
        fun onProtocolError(message: String)
        fun onIntentReceived(intent: String, talkId: Int)
        fun onTextData(isUser: Boolean, text: String, talkId: Int, state: Int = -1)
        fun onFirmwareUpdate(configJson: String)
        fun onReasoningData(content: String, talkId: Int)
        fun onInterruption()
        fun onSuggestionsReceived(suggestions: List<String>, talkId: Int)
        fun onBargeInConfirmed(talkId: Int) // 0x10 received
    }

    /**
     * This shared HTTP client's 5-second connect and read timeouts bound every init, config and
     * suggestion request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    
    /**
     * Both transports report to this object through KcpDataListener. Only one should run at a
     * time, and useAudp selects which one sendApp and isTransportUp use.
     */
    private val kcpManager = KcpManager(this)
    /**
     * The lambda lets AudpManager report a Hello failure for a given watch generation. That report
     * passes through the same stale-generation check as the local timer.
     */
    private val audpManager = AudpManager(this) { onAudpHelloFailed(it) }
    /**
     * This main-looper handler posts status text, HTTP results for callers, and both Hello
     * timeouts.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** AUDP 模式 Hello(0x05) 往返看门狗：>5s 未收到回显则回退 KCP。 */
    private var audpHelloTimeoutRunnable: Runnable? = null

    /** 版本号：AUDP 需收到真实 0x05 才扳为 true；定时器需匹配本次 Hello，避免旧任务误杀新连接 */
    @Volatile
    private var helloConfirmed = false
    /**
     * The generation is incremented on arming a watch, accepting an AUDP reply, failing over,
     * connecting and disconnecting. A watch callback acts only while its captured value still
     * equals this one.
     */
    @Volatile
    private var audpHelloGen = 0
    /**
     * This flag is set once AUDP Hello has failed. acceptHelloReply then refuses a 0x05 that
     * arrives while KCP is not yet connected, because that reply belongs to the abandoned AUDP
     * link.
     */
    @Volatile private var audpFallbackStarted = false
    /**
     * This lock makes confirming a reply and firing a timeout exclusive, so the two cannot both
     * change the Hello state.
     */
    private val helloGate = Any()

    /**
     * The session string from the get_server reply is sent in every Hello and is also the source
     * of the AUDP cookie.
     */
    private var sessionId = ""

    /** Raw AUDP cookie (derived from session). */
    private var cookie: Int = 0

    /** Latched as soon as cookie is derived from session (before any Hello reply). */
    @Volatile
    private var cookieValid = false

    /** Server UDP port from auth (`audp_port`). */
    private var lastAudpPort = 0
    /**
     * This flag selects the transport for sendApp, isTransportUp, the Hello timeout type and the
     * Hello transport field. It is cleared on AUDP failover, and also when connectActiveTransport
     * cannot use AUDP.
     */
    @Volatile
    private var useAudp = false

    /**
     * This numeric id goes into the header of every outgoing frame. connect derives it from the
     * uuid.
     */
    private var userId: Int = 0
    /**
     * This is the conversation turn id and is sent as a single byte. incrementTalkId keeps it in
     * the range 50..240, while setTalkId stores any value unchanged.
     */
    private var talkId: Int = 49
    /**
     * These fields hold the server address and ports from the last get_server reply. The reconnect
     * paths reuse them instead of asking the gateway again.
     */
    private var lastIp: String? = null
    private var lastPort: Int = 0
    private var lastUuid: String? = null
    private var cachedMd5: String? = null

    /**
     * Holds the remote config fetched during connect. In each Hello it is merged underneath
     * localConfig, so local keys win.
     */
    private var userConfig: JSONObject? = null
    @Volatile
    private var localConfig: JSONObject? = null

    /**
     * This flag stops connect from starting overlapping get_server runs. It is cleared on the main
     * thread after the reply is handled, or in the worker when that thread throws.
     */
    @Volatile
    private var isConnecting = false

    /**
     * silentReconnect sets this flag. The next accepted 0x05 reads it to decide whether to replay
     * recentAudioData, and then clears it.
     */
    @Volatile
    private var isReconnecting = false
    /**
     * Holds one deferred call (a conversation start or a text chat) to run after the next accepted
     * Hello. A later caller overwrites it, except that silentReconnect keeps an action that
     * already exists.
     */
    private var pendingAction: (() -> Unit)? = null
    private var lastInteractionTime: Long = 0

    /**
     * Talk id whose audio is accepted for playback. Set on barge-in confirmation (0x10)
     * and follows [talkId] when it is incremented without keeping playback.
     */
    @Volatile
    private var playbackTalkId: Int = talkId
    /**
     * Together with lastStopPlayback, this records the parameters of the last 0x81 start so that a
     * reconnect can restart listening the same way.
     */
    @Volatile
    private var lastStartIsRealtime: Boolean = false
    @Volatile
    private var lastStopPlayback: Boolean = true
    /**
     * Holds the time of the last silentReconnect that was allowed, which enforces the 3-second
     * cooldown.
     */
    @Volatile
    private var lastSilentReconnectAt = 0L

    /**
     * Queues audio while no Hello is confirmed. Handling of 0x05, 0x04 and 0x10 drains it under
     * the list's own monitor, so that a snapshot and the clear happen together.
     */
    private val audioBuffer = Collections.synchronizedList(ArrayList<ByteArray>())
    /**
     * Keeps the last packets that were actually sent, up to MAX_RECENT_AUDIO_PACKETS, for replay
     * after a reconnect. ArrayDeque is not thread-safe, so every access locks on the deque itself.
     */
    private val recentAudioData = ArrayDeque<ByteArray>()
    private val MAX_RECENT_AUDIO_PACKETS = 200
    /**
     * Latches after an AUDP no-config or auth-failed error so that repeats are ignored.
     * onConnected clears it.
     */
    @Volatile
    private var rawUdpErrorHandled = false

    /**
     * Starts at construction time, so the inactivity checks in startConversation measure from
     * construction until the first packet arrives.
     */
    private var lastReceiveTime: Long = System.currentTimeMillis()

    /**
     * Applies to KCP only; AUDP uses its own 5 s watchdog. The first timeout resends Hello if the
     * transport is up. The second timeout, or a first one with the transport down, reconnects. The
     * counter is reset by an accepted reply and by connect(). After a deliberate disconnect it does
     * nothing.
     */
    private val responseTimeoutRunnable = Runnable {
        Log.w(TAG, "Hello response timeout. helloConfirmed=$helloConfirmed audp=$useAudp")
        if (helloConfirmed || isDeliberateDisconnect) return@Runnable
        // AUDP 模式由自身的 Hello 看门狗处理
        if (useAudp) return@Runnable
        // 先重发一次 Hello，再次超时才静默重连
        helloTimeoutAttempts++
        if (helloTimeoutAttempts < 2 && isTransportUp()) {
            // sendHello re-posts this runnable with a fresh 8 s delay, so the second timeout is
            // measured from the resend.
            Thread { sendHello(userId) }.start()
            return@Runnable
        }
        silentReconnect("hello-timeout")
    }

    /**
     * Counts consecutive KCP Hello timeouts. An accepted reply or connect resets it to zero.
     */
    private var helloTimeoutAttempts = 0
    /**
     * disconnect sets this flag and connect clears it. While it is set, the KCP timeout, AUDP
     * failover and setConfig do not reconnect.
     */
    private var isDeliberateDisconnect = false

    /**
     * Builds the text on the calling thread and posts only the listener call. Status messages
     * therefore reach the main thread in the order they were posted.
     */
    private inline fun notifyStatus(crossinline msg: () -> String) {
        val text = msg()
        handler.post { eventListener.onStatusChanged(text) }
    }

    private fun isTransportUp(): Boolean =
        if (useAudp) audpManager.isConnected() else kcpManager.isConnected

    /** Accept Hello reply only for current transport generation. */
    private fun acceptHelloReply(): Boolean = synchronized(helloGate) {
        // In AUDP mode, incrementing the generation makes any armed watch callback stale even if
        // removing the runnable misses one that is already running.
        if (useAudp) {
            helloConfirmed = true
            helloTimeoutAttempts = 0
            audpHelloGen++
            cancelAudpHelloWatch()
            true
        } else {
            if (audpFallbackStarted && !kcpManager.isConnected) return false
            helloConfirmed = true
            helloTimeoutAttempts = 0
            handler.removeCallbacks(responseTimeoutRunnable)
            true
        }
    }

    /**
     * Starts a new generation, passes it to AudpManager, and posts a main-looper timeout after
     * AudpCodec.HELLO_GIVEUP_MS. The timeout fails over only if no reply or reconnect has changed
     * the generation in the meantime.
     */
    private fun armAudpHelloWatch() {
        val gen = synchronized(helloGate) {
            val next = ++audpHelloGen
            audpManager.noteHelloWatchGen(next)
            next
        }
        // Removing the previous runnable first ensures that at most one local watch is pending.
        cancelAudpHelloWatch()
        val r = Runnable { onAudpHelloFailed(gen) }
        audpHelloTimeoutRunnable = r
        handler.postDelayed(r, AudpCodec.HELLO_GIVEUP_MS)
    }

    private fun cancelAudpHelloWatch() {
        audpHelloTimeoutRunnable?.let(handler::removeCallbacks)
        audpHelloTimeoutRunnable = null
    }

    /**
     * Fails over from AUDP to KCP at most once per Hello generation. A call with a stale
     * generation does nothing, as does a call after confirmation, outside AUDP mode, or after a
     * deliberate disconnect.
     */
    private fun onAudpHelloFailed(helloGen: Int) {
        synchronized(helloGate) {
            if (isDeliberateDisconnect || !useAudp || helloConfirmed) return
            if (helloGen != audpHelloGen) return
            // Rotate gen so late watch callbacks are ignored.
            audpHelloGen++
            audpFallbackStarted = true
            useAudp = false
            helloConfirmed = false
            cancelAudpHelloWatch()
        }
        // Stopping AUDP and connecting KCP happen outside the lock, after the state change has
        // already been committed under it.
        val fallback = Runnable {
            Log.w(TAG, "AUDP Hello failed >=5s (no 0x05 reply), falling back to KCP ${lastIp}:${lastPort}")
            notifyStatus { "AUDP Hello failed, fallback KCP" }
            audpManager.stop()
            lastIp?.let { ip ->
                if (lastPort != 0) {
                    kcpManager.connect(ip, lastPort, userId)
                }
            }
        }
        // When the watch fired on the main looper, a new thread does the stop and connect so that
        // they stay off the main thread. Callbacks from other threads run the work inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread(fallback, "AudpHelloFallback").start()
        } else {
            fallback.run()
        }
    }

    /**
     * Reconnects to the last server and uses AUDP only if it is still selected, its port is known
     * and the cookie is valid. Otherwise it switches to KCP, clears useAudp, and connects only
     * when a KCP port is known. Without lastIp it does nothing.
     */
    private fun connectActiveTransport() {
        val ip = lastIp ?: return
        if (useAudp && lastAudpPort > 0 && cookieValid) {
            kcpManager.stop()
            audpManager.connect(ip, lastAudpPort, userId, cookie)
        } else {
            useAudp = false
            audpManager.stop()
            if (lastPort != 0) {
                kcpManager.connect(ip, lastPort, userId)
            }
        }
    }

    /**
     * Both getters return the same field.
     */
    fun getTalkId(): Int = talkId
    fun getCurrentTalkId(): Int = talkId
    fun setTalkId(talkId: Int) {
        this.talkId = talkId
    }

    /**
     * Advances the turn id with wrap-around, so 240 becomes 50 rather than 241. This keeps ids in
     * the range that processAppData treats as audio types. When clearPlayback is false,
     * playbackTalkId follows the new id. When it is true, audio for the old playback turn is still
     * accepted until a 0x10 resets it.
     */
    fun incrementTalkId(clearPlayback: Boolean = false) {
        talkId++
        if (talkId > 240) talkId = 50
        if (!clearPlayback) playbackTalkId = talkId
        eventListener.onTalkIdChanged(talkId)
        // Both audio queues are emptied. Otherwise, packets queued during the old turn would later
        // be framed with the new id, because sendAudio reads talkId at send time.
        audioBuffer.clear()
        synchronized(recentAudioData) { recentAudioData.clear() }
    }

    fun setCachedMd5(md5: String) {
        this.cachedMd5 = md5
    }

    /**
     * Deflates the text, then AES-GCM encrypts it, and returns the IV (12 random bytes) followed
     * by the ciphertext and the 16-byte tag. This is the layout that decryptAndDecompress parses.
     * Any failure returns an empty array, which sendHello checks for.
     */
    private fun encryptAndCompress(payload: String): ByteArray {
        try {
            val inputData = payload.toByteArray(Charsets.UTF_8)
            val compressor = java.util.zip.Deflater()
            compressor.setInput(inputData)
            compressor.finish()
            // A single deflate call writes into a buffer 100 bytes larger than the input, and only
            // the reported length is kept.
            val buffer = ByteArray(inputData.size + 100)
            val compressedLength = compressor.deflate(buffer)
            compressor.end()
            val compressedData = buffer.take(compressedLength).toByteArray()

            val iv = ByteArray(12)
            // A fresh random IV is drawn for every message, because GCM must not reuse an IV under
            // the same key.
            java.security.SecureRandom().nextBytes(iv)

            val key = "AES_KEY_16_BYTES".toByteArray()
            val spec = javax.crypto.spec.SecretKeySpec(key, "AES")
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, iv)
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, spec, gcmSpec)
            val encrypted = cipher.doFinal(compressedData)

            return iv + encrypted
        } catch (e: Exception) {
            Log.e(TAG, "Encrypt/Compress Error", e)
            return ByteArray(0)
        }
    }

    /**
     * Decodes the Base64 HTTP body and delegates to the byte-array overload. A Base64 error also
     * returns an empty string.
     */
    private fun decryptAndDecompress(base64Data: String): String {
        return try {
            val combined = Base64.decode(base64Data, Base64.DEFAULT)
            decryptAndDecompress(combined)
        } catch (e: Exception) {
            Log.e(TAG, "Base64 Decode Error", e)
            ""
        }
    }

    /**
     * Parses the same IV, ciphertext and tag layout as decryptResponse, but decodes the result as
     * UTF-8. It serves the init, config and suggestion bodies and the payload of a 0x05 reply.
     */
    private fun decryptAndDecompress(combined: ByteArray): String {
        return try {
            if (combined.size < 12 + 16) return ""
            val iv = combined.copyOfRange(0, 12)
            val tag = combined.copyOfRange(combined.size - 16, combined.size)
            val cipherText = combined.copyOfRange(12, combined.size - 16)

            val inputToCrypt = cipherText + tag
            val key = "AES_KEY_16_BYTES".toByteArray()
            val spec = javax.crypto.spec.SecretKeySpec(key, "AES")
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, iv)
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, spec, gcmSpec)

            val decryptedCompressed = cipher.doFinal(inputToCrypt)
            val inflater = java.util.zip.Inflater()
            inflater.setInput(decryptedCompressed)
            val decompressedData = ByteArray(65536)
            val length = inflater.inflate(decompressedData)
            inflater.end()
            String(decompressedData, 0, length, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Decrypt/Decompress Error", e)
            ""
        }
    }

    /**
     * Builds the device description that initDevice posts and that connect sends both to the HTTP
     * init endpoint and to the UDP gateway. The want_audp key is present only when the transport
     * preference favours UDP.
     */
    private fun getDeviceJson(uuid: String): JSONObject {
        val macAddr = UserManager.getUserId() ?: "unknown_userid"
        val calculatedMd5 = getCalculatedMd5(uuid)
        return JSONObject().apply {
            put("ver", 1)
            put("language", Locale.getDefault().toLanguageTag()) // 自动获取系统语言 (如 zh-CN, zh-TW, en-US)
            // This value is the JVM's current free heap in bytes, not the device's free memory.
            put("min_free_heap_size", Runtime.getRuntime().freeMemory())
            put("mac", macAddr)
            put("product", PRODUCT_NAME)
            put("uuid", uuid)
            put("md5", calculatedMd5)
            put("chip", Build.HARDWARE)
            if (TransportPreference.prefersUdp()) put("want_audp", 1)
            put("fw", "1.0.30") // 硬编码当前 App 版本
            put("info", JSONObject().apply {
                put("model", Build.MODEL)
                put("cores", Runtime.getRuntime().availableProcessors())
            })
            put("app", JSONObject().apply {
                put("name", PRODUCT_NAME)
                put("ver", "1.0.30")
                put("idf_ver", "Android SDK " + Build.VERSION.SDK_INT)
            })
        }
    }

    /**
     * Registers the device asynchronously, and the callback runs on an OkHttp thread. Success
     * depends on the body decrypting to non-empty text, not on the HTTP status. The server md5 is
     * null when it is absent or cannot be parsed.
     */
    fun initDevice(uuid: String, callback: (Boolean, String?) -> Unit) {
        val json = getDeviceJson(uuid)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(GATEWAY_INIT_URL)
            .post(body)
            .build()

        notifyStatus { "TX Init Body: $json" }
        notifyStatus { "Initializing Device..." }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Init Failed", e)
                notifyStatus { "Init Error: ${e.message}" }
                callback(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                val encryptedBase64 = response.body?.string() ?: ""
                val resp = decryptAndDecompress(encryptedBase64)
                if (resp.isNotEmpty()) {
                    notifyStatus { "RX Init Resp: $resp" }
                    // extract server md5 if exists, else null
                    var serverMd5: String? = null
                    try {
                        val respJson = JSONObject(resp)
                        if (respJson.has("md5")) serverMd5 = respJson.getString("md5")
                    } catch (e: Exception) {
                        Log.e(TAG, "Parse Init Resp Error", e)
                    }
                    callback(true, serverMd5) // still true as HTTP succeeded
                } else {
                    Log.e(TAG, "Failed to decrypt init response or empty")
                    notifyStatus { "Init Error: Decrypt Failed" }
                    callback(false, null)
                }
            }
        })
    }

    /**
     * Fetches the user config on a background thread and passes only its firmware object to the
     * callback on the main thread. Each call produces exactly one callback, and it receives null
     * on an HTTP failure, an empty body, a parse error or a missing firmware object.
     */
    fun checkUpdate(callback: (String?) -> Unit) {
        val uuid = UserManager.getOrGenerateDeviceId()
        val calculatedMd5 = getCalculatedMd5(uuid)
        val signature = calculateSignature(calculatedMd5)
        val url = "https://www.backend.example/api/user-config/$calculatedMd5?sig=$signature"

        notifyStatus { "Checking update: $url" }

        Thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val encryptedBase64 = response.body?.string() ?: ""
                    val resp = decryptAndDecompress(encryptedBase64)
                    if (resp.isNotEmpty()) {
                        val mainJson = JSONObject(resp)
                        val firmware = mainJson.optJSONObject("firmware")
                        if (firmware != null) {
                            // 在主线程回调结果
                            handler.post {
                                callback(firmware.toString())
                            }
                            // Returning here skips the null callback at the end of the thread, so
                            // success is not also reported as no update.
                            return@Thread
                        }
                    } else {
                        Log.w(TAG, "checkUpdate: Decrypted body is empty")
                    }
                } else {
                    Log.w(TAG, "checkUpdate: Request failed")
                    response.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "checkUpdate: Exception occurred", e)
            }

            // 失败或无更新
            handler.post {
                callback(null)
            }
        }.start()
    }

    /**
     * Copies every config key into a new object and POSTs it to the signed user-config URL, and an
     * empty config sends nothing. The call blocks, so it has to run off the main thread.
     */
    private fun syncUserConfig(md5Id: String, config: JSONObject) {
        val signature = calculateSignature(md5Id)
        val urlWithSig = "https://www.backend.example/api/user-config/$md5Id?sig=$signature"

        val updateJson = JSONObject()
        config.keys().forEach { key ->
            updateJson.put(key, config.get(key))
        }

        if (updateJson.length() == 0) return

        notifyStatus { "Syncing Config:\n${updateJson.toString(4)}" }
        val body = updateJson.toString().toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(urlWithSig)
            .post(body)
            .build()

        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                notifyStatus { "Config Sync OK" }
            } else {
                Log.w(TAG, "Config Sync Failed: ${response.code}")
            }
            response.close()
        } catch (e: Exception) {
            Log.e(TAG, "Config Sync Error", e)
        }
    }

    /**
     * Runs a blocking GET on connect's worker thread and stores the decrypted JSON in userConfig
     * for later Hellos. Any firmware object is passed to onFirmwareUpdate on that same worker
     * thread. Failures keep the previous userConfig.
     */
    private fun fetchUserConfig(md5Id: String) {
        val signature = calculateSignature(md5Id)
        val urlWithSig = "https://www.backend.example/api/user-config/$md5Id?sig=$signature"
        notifyStatus { "Fetching Config: $urlWithSig" }

        val request = Request.Builder()
            .url(urlWithSig)
            .get()
            .build()

        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val encryptedBase64 = response.body?.string() ?: ""
                val resp = decryptAndDecompress(encryptedBase64)
                if (resp.isNotEmpty()) {
                    // Invalid JSON throws here and is caught below, so userConfig keeps its
                    // earlier value.
                    userConfig = JSONObject(resp)
                    notifyStatus { "Config Fetched: $resp" }

                    // Extract firmware update if exists
                    val firmware = userConfig?.optJSONObject("firmware")
                    if (firmware != null) {
                        eventListener.onFirmwareUpdate(firmware.toString())
                    }
                } else {
                    Log.e(TAG, "Failed to decrypt user config")
                }
            } else {
                Log.w(TAG, "Fetch Config Failed: ${response.code}")
                notifyStatus { "Fetch Config Failed: ${response.code}" }
                response.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fetch Config Error", e)
            notifyStatus { "Fetch Config Error: ${e.message}" }
        }
    }

    /**
     * Starts a session and returns at once if a connect is already running or a transport is up. A
     * worker thread re-registers the device, asks the UDP gateway for server info and refreshes
     * the remote config. It then posts to the main thread, which parses the reply and opens AUDP
     * or KCP.
     */
    fun connect(uuid: String) {
        if (isConnecting || isTransportUp()) return
        isConnecting = true
        lastUuid = uuid
        isDeliberateDisconnect = false

        val json = getDeviceJson(uuid)
        val jsonStr = json.toString()
        // The md5 in the device JSON also serves as the user-config id fetched below.
        val expectedMd5 = json.optString("md5")

        // New session: fence stale AUDP Hello timers until the next helloConfirmed.
        synchronized(helloGate) {
            helloConfirmed = false
            audpFallbackStarted = false
            audpHelloGen++
        }
        // The KCP timeout counter starts again for the new session.
        helloTimeoutAttempts = 0
        cancelAudpHelloWatch()

        notifyStatus { "Getting Server Info (UDP)..." }
        notifyStatus { "TX UDP Json: $jsonStr" }

        Thread {
            try {
                synchronousInitDevice(json)
                val udpClient = GatewayUdpClient()
                val respOpt = udpClient.getServerInfo("backend.example", 8888, jsonStr)
                // The config is fetched before the result is posted, so it is already in
                // userConfig when the transport connects and onConnected sends the first Hello.
                if (expectedMd5.isNotEmpty()) {
                    fetchUserConfig(expectedMd5)
                }
                handler.post {
                    if (respOpt != null) {
                        notifyStatus { "RX Resp: $respOpt" }
                        try {
                            val respJson = JSONObject(respOpt)
                            val data = respJson.optJSONObject("data")
                            if (data != null) {
                                val newIp = data.getString("ip")
                                val newPort = data.getInt("port")
                                sessionId = data.getString("session")
                                val proto = data.optString("proto", "")
                                val audpPort = data.optInt("audp_port", 0)
                                // A numeric uuid is used unchanged, for example "12345" gives
                                // 12345. Any other uuid falls back to its String hash code.
                                userId = try {
                                    uuid.toInt()
                                } catch (_: NumberFormatException) {
                                    uuid.hashCode().also {
                                        Log.e(TAG, "UUID is not numeric: $uuid, using hash: $it")
                                    }
                                }

                                // An empty session leaves cookieValid false, so
                                // connectActiveTransport will not choose AUDP for this session.
                                cookie = AudpCodec.cookieFromSession(sessionId)
                                cookieValid = sessionId.isNotEmpty()
                                lastIp = newIp
                                lastPort = newPort
                                lastAudpPort = audpPort
                                val mode = TransportPreference.currentMode()
                                useAudp = TransportPreference.shouldUseAudp(mode, proto, audpPort, cookieValid)

                                // Only one transport runs: the other one is stopped before the
                                // chosen one connects.
                                if (useAudp) {
                                    audpFallbackStarted = false
                                    notifyStatus { "Connecting AUDP $newIp:$audpPort..." }
                                    kcpManager.stop()
                                    audpManager.connect(newIp, audpPort, userId, cookie)
                                } else {
                                    notifyStatus { "Connecting to $newIp:$newPort..." }
                                    audpManager.stop()
                                    kcpManager.connect(newIp, newPort, userId)
                                }
                            } else {
                                notifyStatus { "Server Data Empty" }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "JSON Parse Error", e)
                            notifyStatus { "Parse Error: ${e.message}" }
                        }
                    } else {
                        notifyStatus { "Get Server Failed (UDP Timeout)" }
                    }
                    // The flag is cleared on the main thread after the reply has been handled,
                    // whether or not it succeeded.
                    isConnecting = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Connect worker thread error", e)
                isConnecting = false
            }
        }.start()
    }

    /**
     * Tears down the session deliberately. Incrementing the generation and clearing confirmation
     * make pending AUDP watches inert, and the deliberate flag makes the KCP Hello timeout return
     * without acting. Passing clearAudioBuffer as false keeps queued audio for the next session.
     */
    fun disconnect(clearAudioBuffer: Boolean = true) {
        isDeliberateDisconnect = true
        isConnecting = false
        synchronized(helloGate) {
            helloConfirmed = false
            audpFallbackStarted = false
            audpHelloGen++
        }
        cancelAudpHelloWatch()
        if (clearAudioBuffer) {
            audioBuffer.clear()
        }
        audpManager.stop()
        kcpManager.stop()
        notifyStatus { "Disconnected" }
    }

    /**
     * Tears down the transports and runs get_server again for the last uuid; the
     * pending conversation resumes once the new Hello is confirmed.
     */
    private fun silentReconnect(reason: String) {
        val uuid = lastUuid
        // Without a uuid there is nothing to send to get_server again, so the listener is told
        // that the session has expired.
        if (uuid.isNullOrEmpty()) {
            Log.e(TAG, "silentReconnect($reason): no uuid, surface expired")
            eventListener.onSessionExpired()
            return
        }
        val now = System.currentTimeMillis()
        // A call within 3 seconds of the last allowed one is dropped. For example, a second
        // trigger 2 seconds later does nothing.
        if (now - lastSilentReconnectAt < 3000) {
            Log.w(TAG, "silentReconnect($reason) suppressed (cooldown)")
            return
        }
        lastSilentReconnectAt = now
        isReconnecting = true
        helloConfirmed = false
        // An existing pending action is kept. Otherwise a restart with the last 0x81 parameters is
        // queued for after the new Hello.
        if (pendingAction == null) {
            pendingAction = { startConversation(lastStartIsRealtime, lastStopPlayback) }
        }
        cancelAudpHelloWatch()
        handler.removeCallbacks(responseTimeoutRunnable)
        stopTransports()
        // connect returns early while isConnecting is set or a transport is up, so the transports
        // are stopped and the flag is cleared before calling it.
        isConnecting = false
        // Drop derived transport auth material; the re-Hello must carry a fresh session.
        cookieValid = false
        audpManager.clearCookie()
        Log.w(TAG, "silentReconnect($reason): get_server for $uuid")
        connect(uuid)
    }

    private fun stopTransports() {
        audpManager.stop()
        kcpManager.stop()
    }

    /**
     * Reconnects under the current transport preference while keeping queued audio. connect clears
     * the deliberate flag that disconnect set.
     */
    fun applyTransportPreference() {
        val uuid = lastUuid ?: return
        disconnect(clearAudioBuffer = false)
        connect(uuid)
    }

    /**
     * Stores the local config. If a transport is up, a new Hello carries the config immediately.
     * Otherwise the client reconnects unless the user disconnected, and that connection's Hello
     * carries it.
     */
    fun setConfig(config: JSONObject) {
        this.localConfig = config
        if (isTransportUp()) {
            Thread { sendHello(userId) }.start()
        } else {
            lastUuid?.let { uuid ->
                if (!isDeliberateDisconnect) {
                    connect(uuid)
                }
            }
        }
    }

    /**
     * Signs the request with the user id and tries the body as encrypted text first. If that
     * fails, it accepts the body as plain JSON when the trimmed text starts with a brace. The
     * callback runs on the main thread with the suggestions, or with null on any failure, when
     * success is not true, or when the list is missing or empty.
     */
    fun fetchUserSuggestions(userId: String, md5: String, callback: (List<String>?) -> Unit) {
        val signature = calculateSignature(userId)
        val url = "https://www.backend.example/api/user-memory/$userId?md5=$md5&sig=$signature"

        Thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val encryptedBase64 = response.body?.string() ?: ""
                    var resp = if (encryptedBase64.isNotEmpty()) {
                        // 1. 尝试解密
                        val decrypted = decryptAndDecompress(encryptedBase64)
                        if (decrypted.isNotEmpty()) {
                            decrypted
                        } else {
                            // 2. 如果解密失败，检查是否为明文 JSON
                            val trimmed = encryptedBase64.trim()
                            if (trimmed.startsWith("{")) {
                                encryptedBase64
                            } else {
                                ""
                            }
                        }
                    } else {
                        ""
                    }

                    if (resp.isNotEmpty()) {
                        val json = JSONObject(resp)
                        if (json.optBoolean("success")) {
                            val data = json.optJSONObject("data")
                            val extractedMemory = data?.optJSONObject("extracted_memory")
                            val suggestionsJson = extractedMemory?.optJSONArray("suggestions")

                            // An empty suggestion list counts as no result and ends in the null
                            // callback.
                            if (suggestionsJson != null && suggestionsJson.length() > 0) {
                                val list = mutableListOf<String>()
                                for (i in 0 until suggestionsJson.length()) {
                                    list.add(suggestionsJson.getString(i))
                                }
                                handler.post { callback(list) }
                                return@Thread
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "Fetch Suggestions Failed: ${response.code}")
                    response.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "fetchUserSuggestions error", e)
            }
            handler.post { callback(null) }
        }.start()
    }

    /**
     * Re-registers the device with a blocking call before get_server. The decrypted reply is
     * discarded and errors are only logged, so connect continues either way.
     */
    private fun synchronousInitDevice(json: JSONObject) {
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(GATEWAY_INIT_URL)
            .post(body)
            .build()

        try {
            notifyStatus { "Ensuring Device Init..." }
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val encryptedBase64 = response.body?.string() ?: ""
                decryptAndDecompress(encryptedBase64)
            } else {
                Log.w(TAG, "Sync Init Failed: ${response.code} ${response.message}")
                response.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Sync Init Error", e)
        }
    }

    /**
     * Each successful transport connection is followed by a Hello sent from a new thread, so the
     * send does not block the transport's callback.
     */
    override fun onConnected() {
        val transportTag = if (useAudp) "AUDP" else "KCP"
        notifyStatus { "Connected ($transportTag)" }
        lastInteractionTime = System.currentTimeMillis()
        lastReceiveTime = System.currentTimeMillis() // 重置接收时间，保护自己不被判为 Zombie
        // A fresh connection lets an AUDP no-config or auth-failed error be handled once more.
        rawUdpErrorHandled = false
        Thread { sendHello(userId) }.start()
    }

    /**
     * Only reports the state. Reconnection is left to the Hello timeouts and to callers such as
     * startConversation.
     */
    override fun onDisconnected(msg: String) {
        notifyStatus { "Disconnected: $msg" }
    }

    /**
     * Session-expired is handled every time it arrives. No-config and auth-failed set the latch,
     * and once the latch is set every code except session-expired is ignored until onConnected.
     */
    override fun onRawUdpError(code: Int, message: String) {
        if (code == AudpCodec.ERR_SESSION_EXPIRED) {
            handleServerRehello(code, "0xABCD")
            return
        }
        if (rawUdpErrorHandled) return
        if (code == AudpCodec.ERR_NO_CONFIG || code == AudpCodec.ERR_AUTH_FAILED) rawUdpErrorHandled = true
        Log.w(TAG, "Raw UDP Error received: code=$code, msg=$message")
        handleServerRehello(code, "0xABCD")
    }

    /**
     * Server error codes: 1 = no config, 2 = auth failed, 7 = session expired.
     * Re-sends Hello while the transport is still usable, otherwise reconnects silently.
     */
    private fun handleServerRehello(code: Int, source: String) {
        when (code) {
            AudpCodec.ERR_NO_CONFIG -> {
                // No-config keeps the connection and re-sends Hello while the cookie is valid and
                // the link is up. The AUDP watch is not cancelled here because sendHello re-arms
                // it.
                helloConfirmed = false
                handler.removeCallbacks(responseTimeoutRunnable)
                if (cookieValid && isTransportUp()) {
                    Log.w(TAG, "$source NO_CONFIG before Hello: retry Hello, do not tear down")
                    Thread { sendHello(userId) }.start()
                    return
                }
                Log.e(TAG, "$source NO_CONFIG: silent get_server")
                silentReconnect("$source-no-config")
            }
            // Auth failure always reconnects, because the cookie is invalidated before anything
            // else and a bare Hello could not succeed.
            AudpCodec.ERR_AUTH_FAILED -> {
                Log.e(TAG, "$source AUTH_FAILED: silent get_server")
                helloConfirmed = false
                cookieValid = false
                audpManager.clearCookie()
                handler.removeCallbacks(responseTimeoutRunnable)
                cancelAudpHelloWatch()
                silentReconnect("$source-auth-failed")
            }
            // Session-expired behaves like no-config, except that the AUDP watch is cancelled
            // before the decision is made.
            AudpCodec.ERR_SESSION_EXPIRED -> {
                Log.w(TAG, "$source SESSION_EXPIRED: HELLOED=false, Hello with current cookie")
                helloConfirmed = false
                handler.removeCallbacks(responseTimeoutRunnable)
                cancelAudpHelloWatch()
                if (cookieValid && isTransportUp()) {
                    Thread { sendHello(userId) }.start()
                    return
                }
                silentReconnect("$source-session-expired")
            }
            else -> {
                Log.w(TAG, "$source unknown server error code=$code")
            }
        }
    }

    override fun onReceived(data: ByteArray) {
        processAppData(data)
    }

    /**
     * Dispatches one frame by its first byte: values of 50 and above are audio, lower values are
     * control frames. Handled frames return early. A frame whose length or talk id does not match
     * falls out of the when without effect. Any exception is logged and the frame is dropped.
     */
    private fun processAppData(data: ByteArray) {
        lastInteractionTime = System.currentTimeMillis()
        lastReceiveTime = System.currentTimeMillis()
        try {
            if (data.isEmpty()) return

            val type = data[0].toInt() and 0xFF

            // 除 0x0B 外，只要收到消息就移除超时
            if (type != 0x0B) {
                handler.removeCallbacks(responseTimeoutRunnable)
            }

            // 针对非音频（控制包）记录信息，音频数据跳过打印以保持 Logcat 干净
            if (type < 50) {
                Log.e(TAG, "RX KCP Type: $type, Len: ${data.size}")
            }

            // 语音数据逻辑 (type >= 50)
            if (type >= 50) {
                // Audio is accepted for either the active turn or the turn confirmed by barge-in.
                // A 3-byte frame is an end marker with a big-endian code, for example bytes 0x00
                // 0x02 give code 2.
                if (type == talkId || type == playbackTalkId) {
                    if (data.size == 3) {
                        val errCode = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
                        eventListener.onAudioEnd(errCode, type)
                    } else if (data.size > 3) {
                        eventListener.onAudioData(data.copyOfRange(1, data.size), type)
                    }
                }
                return
            }

            // 控制逻辑分支处理
            when (type) {
                // Assistant text is delivered with isUser false, and only for the current talkId.
                // A mismatched id is silently dropped.
                0x06 -> {
                    // 格式 0x06: [type(1)] [talkId(1)] [state(2)] [text(N)]
                    if (data.size > 4) {
                        val tid = data[1].toInt() and 0xFF
                        if (tid == talkId) {
                            val state = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                            val text = data.copyOfRange(4, data.size).toString(Charsets.UTF_8)
                            eventListener.onTextData(false, text, tid, state)
                            return
                        }
                    }
                }
                // The user's transcript is delivered with isUser true, and it likewise needs the
                // current talkId.
                0x07 -> {
                    // 格式 0x07: [type(1)] [talkId(1)] [text(N)]
                    if (data.size > 2) {
                        val tid = data[1].toInt() and 0xFF
                        if (tid == talkId) {
                            val text = data.copyOfRange(2, data.size).toString(Charsets.UTF_8)
                            eventListener.onTextData(true, text, tid)
                            return
                        }
                    }
                }
                // The talk id comes from the JSON rather than the header and becomes 0 when the
                // key is missing.
                0x08 -> {
                    // 协议定义：<TYPE[1]><content>，content 为意图识别 JSON
                    if (data.size > 1) {
                        val payloadStr = data.copyOfRange(1, data.size).toString(Charsets.UTF_8)
                        try {
                            val jsonObj = JSONObject(payloadStr)
                            val intent = jsonObj.optString("intent")
                            val tid = jsonObj.optInt("talk_id")
                            eventListener.onIntentReceived(intent, tid)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to parse Intent JSON", e)
                        }
                        return
                    }
                }
                0x04, 0x05, 0x10 -> {
                    // 收到 0x04/0x05/0x10 均认为链接健康，清除超时
                    handler.removeCallbacks(responseTimeoutRunnable)
                    if (type == 0x05) {
                        // A refused reply leaves pendingAction and both audio queues in place for
                        // the next accepted Hello.
                        if (!acceptHelloReply()) {
                            Log.w(TAG, "Ignoring stale 0x05 after AUDP hello-fail")
                            return
                        }
                        // The action is taken and cleared before anything is replayed, so it runs
                        // only once even if another 0x05 follows.
                        val action = pendingAction
                        pendingAction = null

                        if (data.size > 1) {
                            decryptAndDecompress(data.copyOfRange(1, data.size))
                        }

                        // 准备重放：如果是重连，将最近几秒的录音也重放发送
                        val recentCopy: List<ByteArray>
                        // Snapshots are taken under each lock and sending happens outside it, so
                        // sendAudio can add to the same collections without deadlocking.
                        synchronized(recentAudioData) {
                            recentCopy = ArrayList(recentAudioData)
                            recentAudioData.clear()
                        }

                        // 发完 0x05 后，立即发送缓冲区中的所有音频数据 (0x81 之前的音频)
                        val bufferCopy: List<ByteArray>
                        synchronized(audioBuffer) {
                            bufferCopy = ArrayList(audioBuffer)
                            audioBuffer.clear()
                        }

                        // Replay happens on a reconnect or when audio was queued. For example, a
                        // first Hello with nothing queued and no pending action sends nothing
                        // more.
                        val wasReconnecting = isReconnecting
                        val shouldSendAudio = wasReconnecting || bufferCopy.isNotEmpty()

                        // With a pending action, a worker thread runs the action first (it
                        // re-sends the start or the text), then the recent audio after a
                        // reconnect, then the queued audio. This keeps the start ahead of the
                        // audio.
                        if (action != null) {
                            Thread {
                                action.invoke()
                                if (wasReconnecting && recentCopy.isNotEmpty()) {
                                    for (data in recentCopy) {
                                        sendAudio(data)
                                    }
                                }
                                if (bufferCopy.isNotEmpty()) {
                                    for (data in bufferCopy) {
                                        sendAudio(data)
                                    }
                                }
                            }.start()
                        } else if (shouldSendAudio) {
                            // 连接刚刚恢复且没有待执行动作时，补发 0x81 和累积的音频
                            sendStartListening(lastStartIsRealtime, lastStopPlayback)
                            if (wasReconnecting && recentCopy.isNotEmpty()) {
                                for (data in recentCopy) {
                                    sendAudio(data)
                                }
                            }
                            if (bufferCopy.isNotEmpty()) {
                                for (data in bufferCopy) {
                                    sendAudio(data)
                                }
                            }
                        }
                        // Cleared after the replay decision; the worker thread above reads the
                        // value taken before it.
                        isReconnecting = false
                        return
                    }
                    // 0x04 / 0x10 (barge-in 追认): [type(1)] [talkId(1)]，确认后补发暂存的音频
                    if (data.size >= 2) {
                        val serverTalkId = data[1].toInt() and 0xFF
                        if (serverTalkId < talkId) {
                            Log.w(TAG, "Ignoring stale TalkID confirmation: server=$serverTalkId (stale), local=$talkId")
                        }
                        if (type == 0x10) {
                            // 记下将要播放的对话 id，后续音频帧按该 id 匹配
                            playbackTalkId = serverTalkId
                            eventListener.onBargeInConfirmed(serverTalkId)
                        }
                        // Audio queued before confirmation is drained and resent. sendAudio queues
                        // it again if no Hello is confirmed yet.
                        val currentBuffer: List<ByteArray>
                        synchronized(audioBuffer) {
                            // 取出当前所有待发数据并清空
                            currentBuffer = ArrayList(audioBuffer)
                            audioBuffer.clear()
                        }
                        // 立即重发缓冲的数据
                        for (audioData in currentBuffer) {
                            sendAudio(audioData)
                        }
                    }
                }
                // The JSON length is little-endian, for example bytes 0x2A 0x00 give 42, which
                // requires a frame of at least 47 bytes. A talk_id in the JSON overrides the id in
                // the header.
                0x0C -> {
                    // 格式 0x0C: [type(1)] [talkId(1)] [unused(1)] [jsonLen(2, little-endian)] [json data]
                    if (data.size >= 5) {
                        val tid = data[1].toInt() and 0xFF
                        val jsonLen = (data[3].toInt() and 0xFF) or ((data[4].toInt() and 0xFF) shl 8)
                        if (data.size >= 5 + jsonLen) {
                            val jsonStr = data.copyOfRange(5, 5 + jsonLen).toString(Charsets.UTF_8)
                            try {
                                val json = JSONObject(jsonStr)
                                val effectiveTid = json.optInt("talk_id", tid)
                                val suggestions = mutableListOf<String>()
                                json.optJSONArray("suggestions")?.let { arr ->
                                    for (i in 0 until arr.length()) suggestions.add(arr.getString(i))
                                }
                                Log.e(TAG, "Received Suggestions (0x0C): tid=$effectiveTid, $suggestions")
                                eventListener.onSuggestionsReceived(suggestions, effectiveTid)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to parse Suggestions JSON", e)
                            }
                            return
                        }
                    }
                }
                0x09 -> {
                    // 格式 0x09: [type(1)] [data...]
                    // 可能是 JSON（推理内容）或错误码
                    if (data.size > 1) {
                        val firstByte = data[1].toInt() and 0xFF
                        // The frame is parsed as JSON only when the byte after the type is 0x7B.
                        // Otherwise that byte is the server error code.
                        if (firstByte == 0x7B) {
                            val jsonStr = data.copyOfRange(1, data.size).toString(Charsets.UTF_8)
                            try {
                                val json = JSONObject(jsonStr)
                                if (json.has("content")) {
                                    val content = json.getString("content")
                                    // Reasoning without a talk_id is attributed to the current
                                    // turn.
                                    val tid = json.optInt("talk_id", talkId)
                                    eventListener.onReasoningData(content, tid)
                                    return
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to parse Reasoning JSON", e)
                            }
                        } else if (data.size >= 2) {
                            // The error code is a single byte and goes through the same handling
                            // as the AUDP and 0x0B errors.
                            val errorCode = data[1].toInt() and 0xFF
                            Log.w(TAG, "RX KCP Error: $errorCode")
                            handleServerRehello(errorCode, "type9")
                            return
                        }
                    }
                }
                0x0B -> {
                    // 格式 0x0B: [type(1)] [code(1)] [msgLen(2)] [message(N)]
                    if (data.size >= 2) {
                        val statusCode = data[1].toInt() and 0xFF
                        var errorMessage = ""
                        if (data.size >= 4) {
                            // Unlike 0x0C, this length is big-endian, for example bytes 0x00 0x05
                            // give 5. If the frame is too short for the message, the message stays
                            // empty, but the code is still handled.
                            val msgLen = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                            if (data.size >= 4 + msgLen) {
                                errorMessage = data.copyOfRange(4, 4 + msgLen).toString(Charsets.UTF_8)
                            }
                        }
                        Log.w(TAG, "RX KCP Server Error: code=$statusCode, message=$errorMessage")
                        handleServerRehello(statusCode, "0x0B")
                        return
                    }
                }
                else -> {
                    // 原始 UDP 错误包: [0xAB 0xCD] [type(1)] [code(1)] ...
                    if (data.size >= 6 &&
                        (((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)) == 0xABCD
                    ) {
                        val errType = data[2].toInt() and 0xFF
                        val errCode = data[3].toInt() and 0xFF
                        Log.w(TAG, "RX Raw UDP Error: Magic=0xABCD, type=$errType, code=$errCode")
                        handleServerRehello(errCode, "0xABCD")
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error processing KCP packet", e)
        }
    }

    /**
     * Builds the Hello JSON (session, voice, transport, version, product and the merged config),
     * encrypts it, and frames it as type 0x05 followed by the user id and the payload length as
     * little-endian ints. A 100-byte payload gives a 109-byte frame.
     */
    private fun sendHello(uid: Int) {
        val hasConfig = userConfig != null || localConfig != null
        notifyStatus { "Sending Hello (Config: $hasConfig)..." }

        val json = JSONObject()
        json.put("session", sessionId)
        // 语音字段名为 `voice_id`，并优先从本地配置读取
        // 配置项兼容：如果配置里是 `voice` 字段，也映射到 `voice_id`
        val voiceId = if (localConfig?.has("voice") == true) {
            localConfig?.getString("voice")
        } else if (localConfig?.has("voice_id") == true) {
            localConfig?.getString("voice_id")
        } else {
            "chuanbao.WAV"
        }
        json.put("voice_id", voiceId)
        json.put("transport", if (useAudp) "audp" else "kcp")
        json.put("version", 3)
        json.put("product_id", PRODUCT_NAME)

        // config 合并逻辑：先合入远程，再合入本地（本地覆盖远程冲突字段）
        val mergedConfig = JSONObject()
        userConfig?.let { remote ->
            remote.keys().forEach { key -> mergedConfig.put(key, remote.get(key)) }
        }

        localConfig?.let { local ->
            local.keys().forEach { key -> mergedConfig.put(key, local.get(key)) }
        }
        // The config key is omitted entirely when neither config has any entries.
        if (mergedConfig.length() > 0) {
            json.put("config", mergedConfig)
        }

        val finalData = encryptAndCompress(json.toString())
        // When encryption fails, nothing is sent and no timeout is armed, so no retry follows from
        // this call.
        if (finalData.isEmpty()) {
            Log.e(TAG, "Failed to encrypt hello message")
            return
        }

        val bb = ByteBuffer.allocate(1 + 4 + 4 + finalData.size)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.put(0x05.toByte())
        bb.putInt(uid)
        bb.putInt(finalData.size)
        bb.put(finalData)

        // The timeout is armed before the frame is sent, so a very fast reply finds and removes
        // it. Otherwise the timer could be posted after the reply and fire anyway.
        handler.removeCallbacks(responseTimeoutRunnable)
        if (useAudp) {
            armAudpHelloWatch()
        } else {
            cancelAudpHelloWatch()
            // KCP waits 8 seconds per attempt. With one resend, a silent server triggers
            // silentReconnect about 16 seconds after the first Hello.
            handler.postDelayed(responseTimeoutRunnable, 8000)
        }

        sendApp(bb.array())
        lastInteractionTime = System.currentTimeMillis()
        notifyStatus { "Hello Sent" }
    }

    /** Send app payload over the active transport (AUDP or KCP). */
    private fun sendApp(data: ByteArray) {
        if (useAudp) {
            audpManager.send(data)
        } else {
            kcpManager.send(data)
        }
    }

    /**
     * Makes sure the link is usable before sending the start. AUDP reconnects when down and
     * re-sends Hello when unconfirmed or silent for over 180 seconds. KCP reconnects when down or
     * silent for over 90 seconds. In each of these cases the call is stored in pendingAction and
     * runs again after the Hello reply.
     */
    fun startConversation(isRealtime: Boolean = false, stopPlayback: Boolean = true) {
        // 超过 90s 未收到数据视为 KCP 不活跃；AUDP 超过 180s 则重新发送 Hello
        val now = System.currentTimeMillis()
        val inactive90s = lastReceiveTime != 0L && (now - lastReceiveTime > 90 * 1000)
        val inactive180s = lastReceiveTime != 0L && (now - lastReceiveTime > 180 * 1000)

        if (useAudp) {
            if (!audpManager.isConnected() && lastIp != null) {
                pendingAction = { startConversation(isRealtime, stopPlayback) }
                connectActiveTransport()
                return
            }
            if (!helloConfirmed || inactive180s) {
                helloConfirmed = false
                pendingAction = { startConversation(isRealtime, stopPlayback) }
                sendHello(userId)
                return
            }
        } else if (!kcpManager.isConnected || inactive90s) {
            // 无论是断开还是只是不活动，都先重连（连接后会发送 Hello）
            if (lastIp != null && lastPort != 0) {
                pendingAction = {
                    startConversation(isRealtime, stopPlayback)
                }
                kcpManager.connect(lastIp!!, lastPort, userId)
                return
            }
        }
        val startBlock: () -> Unit = {
            sendStartListening(isRealtime, stopPlayback)
        }
        // The start frame is sent on a new thread when the call comes from the main looper, and
        // inline on any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread { startBlock.invoke() }.start()
        } else {
            startBlock.invoke()
        }
    }

    /**
     * Sends the 10-byte start frame: 0x02, the user id (little-endian), 0x81, talkId, a parameter
     * length of 1, then the parameter. The parameter is 1 for a normal start or 2 for realtime,
     * for example talkId 55 realtime ends with 37 01 00 02. The parameters are recorded first so
     * that a reconnect can repeat them.
     */
    private fun sendStartListening(isRealtime: Boolean, stopPlayback: Boolean = true) {
        lastStartIsRealtime = isRealtime
        lastStopPlayback = stopPlayback
        // Stopping playback notifies the listener on the caller's thread before the frame is sent.
        if (stopPlayback) {
            eventListener.onInterruption()
        }
        notifyStatus { "聆听中..." }

        val startParam = if (isRealtime) 2 else 1
        val bb = ByteBuffer.allocate(1 + 4 + 1 + 1 + 2 + 1)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.put(0x02.toByte())
        bb.putInt(userId)
        bb.put(0x81.toByte()) // 129
        bb.put(talkId.toByte())
        bb.putShort(1)
        bb.put(startParam.toByte())

        try {
            sendApp(bb.array())
            lastInteractionTime = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e(TAG, "Send Start Failed", e)
        }
    }

    /**
     * The stop frame is always sent from a new thread, so calling this on the main thread does not
     * block.
     */
    fun stopConversation() {
        Thread { sendStopListening() }.start()
    }

    /**
     * Sends a 9-byte 0x11 frame with an empty parameter, addressed by default to the turn
     * currently accepted for playback. It is skipped without queuing when no transport is up.
     */
    fun sendPlaybackFinished(tid: Int = playbackTalkId) {
        if (!isTransportUp()) {
            Log.w(TAG, "sendPlaybackFinished skipped: not connected")
            return
        }
        // 0x11: [type 0x11][userId 4][0x80][tid][paramLen 2][param]
        val bb = ByteBuffer.allocate(1 + 4 + 1 + 1 + 2 + 0)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.put(0x11.toByte())
        bb.putInt(userId)
        bb.put(0x80.toByte())
        bb.put(tid.toByte())
        bb.putShort(0)
        try {
            sendApp(bb.array())
        } catch (e: Exception) {
            Log.e(TAG, "Send 0x11 failed", e)
        }
    }

    /**
     * Sends a 9-byte stop frame built like the start frame, but with 0x80 and a zero parameter
     * length.
     */
    private fun sendStopListening() {
        notifyStatus { "思考..." }
        // 0x80 (停止聆听): [0x02] [UID] [0x80] [TalkID] [0x0000]
        val bb = ByteBuffer.allocate(1 + 4 + 1 + 1 + 2)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.put(0x02.toByte())
        bb.putInt(userId)
        bb.put(0x80.toByte())
        bb.put(talkId.toByte())
        bb.putShort(0)
        try {
            sendApp(bb.array())
            lastInteractionTime = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e(TAG, "Send Stop Failed", e)
        }
    }

    /**
     * Before Hello confirmation, packets are queued raw and framed later with whatever talkId is
     * current at that time. Afterwards, each packet is framed as the talkId byte, the user id, a
     * little-endian 16-bit length and the data, for example a 60-byte packet becomes 67 bytes. A
     * sent packet is also kept for replay.
     */
    fun sendAudio(opusData: ByteArray) {
        val currentTid = talkId
        if (!helloConfirmed) {
            synchronized(audioBuffer) {
                audioBuffer.add(opusData)
            }
            return
        }

        val bb = ByteBuffer.allocate(1 + 4 + 2 + opusData.size)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.put(currentTid.toByte())
        bb.putInt(userId)
        bb.putShort(opusData.size.toShort())
        bb.put(opusData)

        try {
            sendApp(bb.array())
            lastInteractionTime = System.currentTimeMillis()

            // 保留最近的音频包，重连后 Hello 成功时重放
            synchronized(recentAudioData) {
                // The ring keeps at most 200 packets, and adding the 201st drops the oldest.
                if (recentAudioData.size >= MAX_RECENT_AUDIO_PACKETS) {
                    recentAudioData.pollFirst()
                }
                recentAudioData.offerLast(opusData)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Send Audio Failed", e)
        }
    }

    /**
     * When no transport is up but a previous server is known, the call queues itself and
     * reconnects, and the text is sent after the Hello reply. Without a known server the text is
     * dropped.
     */
    fun sendTextChat(text: String, manualTalkId: Int = -1) {
        if (!isTransportUp()) {
            if (lastIp != null && lastPort != 0) {
                pendingAction = {
                    sendTextChat(text, manualTalkId)
                }
                connectActiveTransport()
                return
            }
            Log.e(TAG, "sendTextChat: Not connected and no lastIp/lastPort available.")
            return
        }

        // 使用指定的 ID；未指定时先累加 TalkID 再使用
        // 逻辑：Chat 消息发出时就应该标记为新的一轮交互
        val finalTalkId = if (manualTalkId != -1) {
            // With no explicit id, the call starts a new turn through incrementTalkId. That also
            // moves playbackTalkId and empties both audio queues.
            manualTalkId
        } else {
            incrementTalkId()
            getCurrentTalkId()
        }

        // 0x06: [type][userId 4][0x00][talkId][len 2][body]
        val bodyBytes = text.toByteArray(Charsets.UTF_8)
        // The frame is 0x06, the user id, 0x00, the talk id, a little-endian length and the body.
        // The length counts UTF-8 bytes, not characters, so two Chinese characters give a length
        // of 6.
        val bb = ByteBuffer.allocate(1 + 4 + 1 + 1 + 2 + bodyBytes.size)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.put(0x06.toByte())
        bb.putInt(userId)
        bb.put(0x00.toByte())
        bb.put(finalTalkId.toByte())
        bb.putShort(bodyBytes.size.toShort())
        bb.put(bodyBytes)

        sendApp(bb.array())
        lastInteractionTime = System.currentTimeMillis()
    }

}
