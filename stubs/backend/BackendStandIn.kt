// Stand-in for the app's backend (device registry, settings store, speech recognition, language
// model, speech synthesis), which cannot be had here. It only plays the other side of the app's
// protocol, as the app's own code sends and reads it, and answers from its input. This file: the
// entry point, what the stand-in has seen (events), the test switches, and the answers to the app
// payloads that AUDP and KCP carry. Https.kt serves the HTTP routes, Udp.kt the UDP ports.
package stubs.backend

import com.example.chuanbao.network.AudpCodec
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object BackendStandIn {
    /** Where the app's host names resolve (the hosts file); every socket of the stand-in binds there. */
    val address: java.net.InetAddress by lazy { java.net.InetAddress.getByName("backend.example") }

    /** One thing the stand-in saw or did, e.g. kind "hello" with transport, session, config. */
    data class Event(val kind: String, val fields: Map<String, Any?>) {
        override fun toString() = "$kind $fields"
    }

    /** How a test-sent error reaches the client: raw 0xABCD datagram, 0x09 code, 0x0B code+msg. */
    enum class ErrorForm { RAW, TYPE9, TYPE0B }

    private val log = CopyOnWriteArrayList<Event>()
    val events: List<Event> get() = log.toList()
    fun events(kind: String): List<Event> = log.filter { it.kind == kind }
    fun clearEvents() = log.clear()

    internal fun record(kind: String, vararg fields: Pair<String, Any?>) {
        log.add(Event(kind, linkedMapOf(*fields)))
    }

    /** Test switch: AUDP Hellos are dropped unanswered (no ack, no reply). */
    @Volatile
    var dropAudpHellos = false

    /** Test switch: KCP Hellos are dropped unanswered. */
    @Volatile
    var dropKcpHellos = false

    @Volatile
    internal var firmware: JSONObject? = null

    /** Test switch: user-config offers this build (null: none) at /download/app.apk. */
    fun offerUpdate(version: String?, force: Boolean = false, desc: String = "修复问题，提升体验") {
        firmware = version?.let {
            JSONObject().put("version", it).put("url", "https://www.backend.example/download/app.apk")
                .put("desc", desc).put("force", force)
        }
    }

    /** Test switch: a user id the invite route knows (as if that user had registered). */
    fun knowUser(id: String) {
        knownUsers.add(id)
    }

    var kcpPort = 0
        private set
    var audpPort = 0
        private set
    private var started = false

    /** Starts HTTPS on 443, the gateway on 8888, AUDP and KCP on ports of their own; once per JVM. */
    @Synchronized
    fun start(): BackendStandIn {
        if (started) return this
        Https.start()
        audpPort = Udp.startAudp()
        kcpPort = Udp.startKcp()
        Udp.startGateway()
        started = true
        return this
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("backend stand-in: https 443, gateway 8888, audp $audpPort, kcp $kcpPort")
        Thread.currentThread().join()
    }

    /** The link whose Hello was answered last: where test-sent errors go. */
    @Volatile
    internal var current: Link? = null
    val currentTransport: String? get() = current?.transport
    val currentSession: String? get() = current?.session

    /** Test switch: sends [code] to the current session; false when there is none. */
    fun sendError(code: Int, form: ErrorForm = ErrorForm.RAW, message: String = ""): Boolean {
        val link = current ?: return false
        val msg = message.toByteArray()
        when (form) {
            ErrorForm.RAW -> link.sendRaw(abcd(0, code, message))
            ErrorForm.TYPE9 -> link.send(byteArrayOf(0x09, code.toByte()))
            ErrorForm.TYPE0B -> link.send(byteArrayOf(0x0B, code.toByte(), (msg.size shr 8).toByte(), msg.size.toByte()) + msg)
        }
        record("error_sent", "code" to code, "form" to form.name, "transport" to link.transport)
        return true
    }

    // What the stand-in keeps: sessions it issued (session -> device uuid), device hash -> uuid,
    // users it knows, settings per device hash, what each user (uid) said, users who were invited.
    internal val sessions = ConcurrentHashMap<String, String>()
    internal val md5ToUuid = ConcurrentHashMap<String, String>()
    internal val knownUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val settings = ConcurrentHashMap<String, JSONObject>()
    internal val said = ConcurrentHashMap<String, MutableList<String>>()
    internal val invited: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** One client connection on a transport; app payloads go out through it. */
    internal abstract class Link(val transport: String) {
        @Volatile var session: String? = null
        @Volatile var uid = 0
        val frames = ConcurrentHashMap<Int, MutableList<ByteArray>>()
        /** Talk whose answer is being sent or played (until its 0x11), else -1. */
        @Volatile var answering = -1
        val gen = AtomicInteger()
        abstract fun send(app: ByteArray)
        abstract fun sendRaw(datagram: ByteArray)
    }

    private val answers = Executors.newSingleThreadExecutor { Thread(it, "standin-answers").apply { isDaemon = true } }

    internal fun abcd(cmd: Int, code: Int, msg: String): ByteArray {
        val m = msg.toByteArray()
        return ByteBuffer.allocate(6 + m.size).put(0xAB.toByte()).put(0xCD.toByte()).put(cmd.toByte())
            .put(code.toByte()).putShort(m.size.toShort()).put(m).array()
    }

    internal fun refuse(link: Link, cmd: Int, code: Int, why: String) {
        link.sendRaw(abcd(cmd, code, why))
        record("error_sent", "code" to code, "form" to "RAW", "transport" to link.transport, "why" to why)
    }

    /** One app payload from a client; [cookie] is the AUDP header's (null on KCP). */
    internal fun onApp(link: Link, p: ByteArray, cookie: Int?) {
        if (p.isEmpty()) return
        val type = p[0].toInt() and 0xFF
        if (type == 0x05) return hello(link, p, cookie)
        if (type == 0x01) return // heartbeat
        if (link.session == null) return refuse(link, type, AudpCodec.ERR_SESSION_EXPIRED, "session expired")
        val le = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        when {
            type >= 50 && p.size >= 7 -> {
                val len = le.getShort(5).toInt() and 0xFFFF
                link.frames[type]?.add(p.copyOfRange(7, minOf(p.size, 7 + len)))
            }
            type == 0x02 && p.size >= 7 && p[5] == 0x81.toByte() -> talkStart(link, p[6].toInt() and 0xFF, p.size > 9 && p[9] == 2.toByte())
            type == 0x02 && p.size >= 7 -> talkStop(link, p[6].toInt() and 0xFF)
            type == 0x06 && p.size >= 9 -> {
                val talk = p[6].toInt() and 0xFF
                val text = String(p, 9, minOf(le.getShort(7).toInt() and 0xFFFF, p.size - 9), Charsets.UTF_8)
                record("text", "talk" to talk, "text" to text)
                remember(link, text)
                answer(link, talk, null, textSentences(text), text, emptyList())
            }
            type == 0x11 && p.size >= 7 -> {
                val talk = p[6].toInt() and 0xFF
                if (link.answering == talk) link.answering = -1
                record("playback_finished", "talk" to talk)
            }
            else -> record("unknown", "type" to type, "size" to p.size)
        }
    }

    private fun hello(link: Link, p: ByteArray, cookie: Int?) {
        val le = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        val uid = if (p.size >= 9) le.getInt(1) else 0
        val len = if (p.size >= 9) le.getInt(5) else -1
        val json = if (len >= 0 && p.size >= 9 + len) {
            Sealed.open(p.copyOfRange(9, 9 + len))?.let { runCatching { JSONObject(it) }.getOrNull() }
        } else null
        val session = json?.optString("session").orEmpty()
        // An unknown session or a cookie that is not its CRC32 is answered with 2 (auth failed),
        // which makes the client fetch a new session; see the report on code 7.
        val why = when {
            json == null -> "hello unreadable"
            !sessions.containsKey(session) -> "unknown session"
            cookie != null && cookie != AudpCodec.cookieFromSession(session) -> "bad cookie"
            else -> null
        }
        if (why != null) return refuse(link, 0x05, AudpCodec.ERR_AUTH_FAILED, why)
        json!!
        link.session = session
        link.uid = uid
        current = link
        val config = json.optJSONObject("config")
        record("hello", "transport" to link.transport, "session" to session, "uid" to uid,
            "voice_id" to json.optString("voice_id"), "config" to config?.toString())
        val reply = JSONObject().put("session", session).put("transport", link.transport)
            .put("voice_id", json.optString("voice_id")).put("config_keys", config?.length() ?: 0)
        link.send(byteArrayOf(0x05) + Sealed.seal(reply.toString()))
    }

    private fun talkStart(link: Link, talk: Int, realtime: Boolean) {
        val old = link.answering
        if (old != -1 && old != talk) {
            link.gen.incrementAndGet() // stops the old answer
            link.answering = -1
            link.send(byteArrayOf(0x10, talk.toByte()))
            record("barge_in", "from" to old, "talk" to talk)
        } else {
            link.send(byteArrayOf(0x04, talk.toByte()))
        }
        link.frames[talk] = Collections.synchronizedList(ArrayList())
        record("talk_start", "talk" to talk, "realtime" to realtime)
    }

    private fun talkStop(link: Link, talk: Int) {
        // A stop for a talk that was never started (the app's reset of realtime talk) is not answered.
        val frames = link.frames.remove(talk)?.let { synchronized(it) { it.toList() } }
            ?: return record("talk_stop", "talk" to talk, "started" to false)
        val seconds = frames.sumOf(::opusMillis) / 1000.0
        val heard = "收到 ${frames.size} 帧，约 ${"%.1f".format(seconds)} 秒语音"
        record("talk_stop", "talk" to talk, "frames" to frames.size, "seconds" to seconds)
        remember(link, heard)
        val sentences = listOf("我听到了你的声音：$heard。", "这是我们的第 ${said[link.uid.toString()]?.size ?: 1} 句对话。") +
            (if (frames.isNotEmpty()) listOf("下面把你的 ${frames.size} 帧声音原样放给你听。") else emptyList())
        answer(link, talk, heard, sentences, heard, frames)
    }

    private fun textSentences(text: String) = listOf("你说：「$text」。", "这句话一共 ${text.length} 个字。") +
        (if (text.endsWith("?") || text.endsWith("？")) listOf("这是个问题，我记下了。") else emptyList())

    private fun remember(link: Link, text: String) {
        said.getOrPut(link.uid.toString()) { Collections.synchronizedList(ArrayList()) }.add(text)
    }

    internal fun suggestionsFor(text: String): List<String> {
        val t = text.trim().take(12)
        return listOf("「$t」是什么意思？", "再多聊聊「$t」", "换个话题吧")
    }

    /**
     * Sends an answer in order: transcript (voice only), intent, reasoning, the sentences, each
     * sentence's audio (then the talk's own frames), the end marker, suggestions. Audio frames are
     * [talk][sentence index 2 BE][opus]: the app's AudioPacket keeps those two bytes as the sentence
     * id, which shows that sentence's text as its audio starts. A later start stops it.
     */
    private fun answer(link: Link, talk: Int, transcript: String?, sentences: List<String>, topic: String, echo: List<ByteArray>) {
        val g = link.gen.incrementAndGet()
        link.answering = talk
        val t = talk.toByte()
        answers.execute {
            if (transcript != null) link.send(byteArrayOf(0x07, t) + transcript.toByteArray())
            // The answer follows the transcript after a model's thinking time, not in the same instant.
            if (transcript != null) Thread.sleep(300)
            link.send(byteArrayOf(0x08) + JSONObject().put("intent", "chat").put("talk_id", talk).toString().toByteArray())
            link.send(byteArrayOf(0x09) + JSONObject().put("content", "用户说的是「$topic」，按句回答。").put("talk_id", talk).toString().toByteArray())
            sentences.forEachIndexed { i, s -> link.send(byteArrayOf(0x06, t, (i shr 8).toByte(), i.toByte()) + s.toByteArray()) }
            var sent = 0
            for ((i, s) in sentences.withIndex()) {
                // Each sentence is spoken (the app types a sentence while its audio plays and stops
                // typing when the audio ends); the talk's own frames follow the last one.
                val audio = speak(s) + if (i == sentences.size - 1) echo else emptyList()
                for (f in audio) {
                    if (link.gen.get() != g) return@execute record("answer_stopped", "talk" to talk, "audio_frames" to sent)
                    link.send(byteArrayOf(t, (i shr 8).toByte(), i.toByte()) + f)
                    sent++
                    Thread.sleep(2)
                }
            }
            if (link.gen.get() != g) return@execute record("answer_stopped", "talk" to talk, "audio_frames" to sent)
            link.send(byteArrayOf(t, 0, 0))
            val sug = JSONObject().put("talk_id", talk).put("suggestions", JSONArray(suggestionsFor(topic))).toString().toByteArray()
            link.send(byteArrayOf(0x0C, t, 0, sug.size.toByte(), (sug.size shr 8).toByte()) + sug)
            record("answer_sent", "talk" to talk, "sentences" to sentences.size, "audio_frames" to sent)
        }
    }

    /** Duration of one Opus packet from its TOC byte (RFC 6716, 3.1). */
    internal fun opusMillis(p: ByteArray): Double {
        if (p.isEmpty()) return 0.0
        val toc = p[0].toInt() and 0xFF
        val config = toc shr 3
        val frameMs = when {
            config < 12 -> doubleArrayOf(10.0, 20.0, 40.0, 60.0)[config % 4]
            config < 16 -> if (config % 2 == 0) 10.0 else 20.0
            else -> doubleArrayOf(2.5, 5.0, 10.0, 20.0)[config % 4]
        }
        val count = when (toc and 3) {
            0 -> 1
            3 -> if (p.size > 1) p[1].toInt() and 0x3F else 0
            else -> 2
        }
        return frameMs * count
    }

    /** Speech for a text answer: one 60 ms Opus frame (24 kHz) per character, pitch from the character. */
    internal fun speak(text: String): List<ByteArray> {
        val enc = OpusEncoder(24000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
        val pcm = ShortArray(1440)
        val out = ByteArray(1275)
        var phase = 0.0
        return text.map { c ->
            val step = 2 * Math.PI * (180 + c.code % 160) / 24000
            for (i in pcm.indices) {
                pcm[i] = (Math.sin(phase) * 3000).toInt().toShort()
                phase += step
            }
            out.copyOf(enc.encode(pcm, 0, pcm.size, out, 0, out.size))
        }
    }
}

/**
 * The backend's side of the app's sealed bodies, with the key the app names: iv(12) | AES-GCM
 * (deflate(json)) | tag(16); HTTP bodies carry it base64, the Hello raw. Non-ASCII is written as
 * \u escapes, since the app's decryptResponse decodes with the platform charset.
 */
internal object Sealed {
    private val key = SecretKeySpec("AES_KEY_16_BYTES".toByteArray(), "AES")

    fun seal(json: String): ByteArray {
        val ascii = buildString { for (c in json) if (c.code < 0x80) append(c) else append("\\u%04x".format(c.code)) }
        val d = Deflater()
        d.setInput(ascii.toByteArray())
        d.finish()
        val z = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!d.finished()) z.write(buf, 0, d.deflate(buf))
        d.end()
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + c.doFinal(z.toByteArray())
    }

    fun sealBase64(json: JSONObject): String = java.util.Base64.getEncoder().encodeToString(seal(json.toString()))

    fun open(blob: ByteArray): String? = try {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
        val inf = Inflater()
        inf.setInput(c.doFinal(blob, 12, blob.size - 12))
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!inf.finished()) {
            val n = inf.inflate(buf)
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
            out.write(buf, 0, n)
        }
        inf.end()
        out.toString(Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    /** The app's sig: HMAC-SHA256 of the id, first 16 hex characters. */
    fun sig(id: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec("AES_KEY_16_BYTES".toByteArray(), "HmacSHA256"))
        return mac.doFinal(id.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    }

    fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
