// Stand-in for the app's backend (which cannot be had here): its HTTPS routes. It only plays the
// other side of the calls the app's code makes (NetworkClient, MainActivity, SettingsActivity, the
// app/actions classes, the login), routed by Host and path; everything else is 404. The
// certificate comes from the keystore named by -Dstandin.keystore (password "standin").
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import stubs.backend.BackendStandIn.record
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Starts by loading the keystore and serving HTTPS on port 443 at BackendStandIn.address from
 * daemon threads, closing each exchange once serve returns. serve lowercases the Host without its
 * port, URL-decodes the query pairs that contain '=', reads the body as UTF-8, and answers 400
 * when route meets malformed JSON. route picks a handler by host and path, and per-device paths
 * answer 403 unless the sig parameter equals Sealed.sig of the id segment. Handlers share state
 * through BackendStandIn's maps and sets, lock each stored settings object while reading or
 * writing it, and log through record. Some replies are sealed through Sealed.sealBase64 as
 * text/plain; others are plain JSON.
 */
internal object Https {
    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    private fun json(o: JSONObject) = Reply(200, o.toString().toByteArray())
    private fun sealed(o: JSONObject) = Reply(200, Sealed.sealBase64(o).toByteArray(), "text/plain")
    private val notFound = Reply(404)
    private val forbidden = Reply(403)

    fun start() {
        val pw = "standin".toCharArray()
        val ks = KeyStore.getInstance(File(System.getProperty("standin.keystore", "target/standin/server.jks")), pw)
        // The first TLS provider: under Robolectric that is Conscrypt, which also breaks the JDK's.
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(BackendStandIn.address, 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ctx)
        server.executor = Executors.newCachedThreadPool { Thread(it, "standin-https").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                serve(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    private fun serve(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val r = try {
            route(host, ex.requestMethod, ex.requestURI.path, query, body)
        } catch (e: JSONException) {
            Reply(400)
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
    }

    private fun route(host: String, method: String, path: String, q: Map<String, String>, body: String): Reply {
        val seg = path.trim('/').split('/')
        val api = seg.size >= 2 && seg[0] == "api"
        fun signed(id: String) = q["sig"] == Sealed.sig(id)
        val post = method == "POST"
        return when (host) {
            "www.backend.example" -> when {
                post && path == "/api/device/init" -> sealed(deviceInit(JSONObject(body)))
                post && path == "/api/login" -> json(login(JSONObject(body)))
                api && seg.size == 3 && seg[1] == "user-config" -> when {
                    !signed(seg[2]) -> forbidden
                    post -> { saveSettings(seg[2], JSONObject(body), host); sealed(JSONObject().put("success", true)) }
                    else -> sealed(config(seg[2], "user_config").also { c -> BackendStandIn.firmware?.let { c.put("firmware", it) } })
                }
                api && seg.size == 3 && seg[1] == "user-memory" && !post ->
                    if (signed(seg[2])) sealed(memory(seg[2])) else forbidden
                !post && path == "/download/app.apk" -> apk()?.let { Reply(200, it, "application/vnd.android.package-archive") } ?: notFound
                else -> notFound
            }
            "service.example" -> when {
                api && seg.size == 3 && seg[1] == "user-effective-config" && !post ->
                    if (signed(seg[2])) sealed(config(seg[2], "effective_config")) else forbidden
                post && path == "/api/invite" -> json(invite(JSONObject(body)))
                else -> notFound
            }
            "www.settings-host.example" -> when {
                !api || seg[1] != "user-config" || seg.size !in 3..4 -> notFound
                !signed(seg[2]) -> forbidden
                seg.size == 4 && seg[3] == "clear-memory" && post -> { clearMemory(seg[2], host); json(JSONObject().put("success", true)) }
                seg.size == 4 -> notFound
                post -> { saveSettings(seg[2], JSONObject(body), host); json(JSONObject().put("success", true)) }
                else -> { record("settings_load", "hash" to seg[2]); json(settingsOf(seg[2])) }
            }
            "www.app-backend.example" -> when {
                post && api && seg.size == 3 && seg[1] == "user-config" -> {
                    saveSettings(seg[2], JSONObject(body), host); json(JSONObject().put("success", true))
                }
                post && path == "/api/clear_memory" -> {
                    val id = JSONObject(body).optString("userId")
                    if (!signed(id)) forbidden else { clearMemory(id, host); json(JSONObject().put("success", true)) }
                }
                else -> notFound
            }
            else -> notFound
        }
    }

    private fun deviceInit(dev: JSONObject): JSONObject {
        val uuid = dev.optString("uuid")
        // The registry keeps the device's own id hash when it is one, else derives one.
        val md5 = dev.optString("md5").takeIf { it.matches(Regex("[0-9a-f]{32}")) }
            ?: Sealed.md5(uuid + dev.optString("mac") + dev.optString("product"))
        BackendStandIn.md5ToUuid[md5] = uuid
        BackendStandIn.knownUsers.add(uuid)
        record("init", "uuid" to uuid, "md5" to md5, "product" to dev.optString("product"), "fw" to dev.optString("fw"))
        return JSONObject().put("md5", md5).put("uuid", uuid)
    }

    /** A user id that stays the same for the same phone number or WeChat code. */
    private fun stableId(key: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        val n = h.take(8).fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xFF) } and Long.MAX_VALUE
        return (1_000_000_000L + n % 9_000_000_000L).toString()
    }

    private fun login(req: JSONObject): JSONObject {
        val type = req.optString("type")
        val token = req.optString("token")
        val number = token.substringAfterLast(':').removePrefix("+")
        val who = when {
            type == "one_click" && ':' in token && number.isNotEmpty() && number.all(Char::isDigit) -> "phone:$number" to number
            type == "wechat" && req.optString("code").isNotBlank() -> "wechat:${req.optString("code")}" to ""
            else -> null
        }
        if (who == null) {
            record("login", "type" to type, "ok" to false)
            val why = if (type == "one_click" || type == "wechat") "登录凭证无效" else "不支持的登录方式"
            return JSONObject().put("success", false).put("message", why)
        }
        val id = stableId(who.first)
        BackendStandIn.knownUsers.add(id)
        record("login", "type" to type, "ok" to true, "user_id" to id, "phone" to who.second)
        val data = JSONObject().put("user_id", id).put("token", UUID.randomUUID().toString()).put("phone", who.second)
        return JSONObject().put("success", true).put("data", data)
    }

    private val llmOptions = listOf("标准对话" to "standard", "快速回答" to "fast")
    private val ttsOptions = listOf("温柔女声" to "soft_female", "沉稳男声" to "calm_male")

    /** The settings page's JSON: option lists plus what is stored for this device hash. */
    private fun settingsOf(hash: String): JSONObject {
        val s = BackendStandIn.settings[hash] ?: JSONObject()
        return synchronized(s) {
            JSONObject()
                .put("llm_options", JSONArray(llmOptions.map { JSONObject().put("name", it.first).put("model_name", it.second) }))
                .put("tts_options", JSONArray(ttsOptions.map { JSONObject().put("name", it.first).put("voice", it.second) }))
                .put("llm_model", s.optString("llm_model").ifEmpty { llmOptions[0].second })
                .put("tts_voice", s.optString("tts_voice").ifEmpty { ttsOptions[0].second })
                .put("nickname", s.optString("nickname"))
                .put("prompt", s.optString("prompt"))
                .put("memory_enabled", s.optBoolean("memory_enabled", true))
                .put("speaker_lock_enabled", s.optBoolean("speaker_lock_enabled", false))
        }
    }

    /** The config the app merges into its Hello: the stored settings without the option lists. */
    private fun config(hash: String, kind: String): JSONObject {
        record(kind, "md5" to hash)
        val c = settingsOf(hash)
        c.remove("llm_options")
        c.remove("tts_options")
        return c.put("voice", c.getString("tts_voice"))
    }

    private fun saveSettings(hash: String, posted: JSONObject, via: String) {
        val s = BackendStandIn.settings.getOrPut(hash) { JSONObject() }
        synchronized(s) {
            for (k in posted.keys()) s.put(k, posted.get(k))
            // The settings page sends its memory switch as brain_v1_active.
            if (posted.has("brain_v1_active")) s.put("memory_enabled", posted.optBoolean("brain_v1_active"))
        }
        record("settings_save", "hash" to hash, "via" to via, "fields" to posted.toString())
    }

    private fun clearMemory(hash: String, via: String) {
        val uuid = BackendStandIn.md5ToUuid[hash]
        val cleared = uuid?.let { BackendStandIn.said.remove(it)?.size } ?: 0
        record("clear_memory", "hash" to hash, "via" to via, "cleared" to cleared)
    }

    /** Suggestions from what this user said so far, or, with nothing said yet, from the id. */
    private fun memory(id: String): JSONObject {
        val said = BackendStandIn.said[id]?.let { synchronized(it) { it.toList() } }.orEmpty()
        val suggestions = if (said.isNotEmpty()) BackendStandIn.suggestionsFor(said.last())
            else listOf("你好，我是 ${id.takeLast(4)} 号用户", "你能做些什么？", "给我讲个故事吧")
        record("user_memory", "id" to id, "said" to said.size)
        val memory = JSONObject().put("suggestions", JSONArray(suggestions))
        return JSONObject().put("success", true).put("data", JSONObject().put("extracted_memory", memory))
    }

    private fun invite(req: JSONObject): JSONObject {
        val uid = req.optString("userId")
        val code = req.optString("inviteCode").trim()
        val (ok, msg) = when {
            code == uid -> false to "不能填写自己的邀请码"
            code !in BackendStandIn.knownUsers -> false to "邀请码无效"
            !BackendStandIn.invited.add(uid) -> false to "你已经填写过邀请码"
            else -> true to "邀请成功"
        }
        record("invite", "user" to uid, "code" to code, "ok" to ok)
        return JSONObject().put("success", ok).put("message", msg)
    }

    /** The offered build: a zip (as an APK is) naming its version. */
    private fun apk(): ByteArray? {
        val version = BackendStandIn.firmware?.optString("version") ?: return null
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("version.txt"))
            it.write(version.toByteArray())
            it.closeEntry()
        }
        record("download", "version" to version)
        return out.toByteArray()
    }
}
