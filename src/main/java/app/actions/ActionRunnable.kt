/*
 * Runs one of two blocking network jobs, chosen by kind. Kind 0 fetches a config document from the
 * URL in text, decrypts it through NetworkClient, caches the plain text in SharedPreferences and
 * hands the parsed JSON to the activity. Kind 1 posts a user id and invite code as JSON and
 * reports the server's message and success flag back. OkHttp's execute() blocks the calling
 * thread, and Android rejects network calls on the main thread, so run() has to run on a worker
 * thread. Results reach the activity only through runOnUiThread, wrapped in small runnable
 * objects.
 */
package app.actions

import android.content.SharedPreferences
import android.util.Log
import androidx.browser.trusted.DispatchRunnable
import com.example.chuanbao.MainActivity
import com.example.chuanbao.network.NetworkClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Behaviour depends on kind, and payload and extra are cast to a different type for each kind. A
 * mismatched pair throws ClassCastException inside run(). Kind 0 expects SharedPreferences and
 * MainActivity, kind 1 a String and MainActivity; any other kind does nothing.
 */
class ActionRunnable(
    val kind: Int,
    val text: String,
    val payload: Any,
    val extra: Any
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> { // fetch, decrypt and cache the effective config
                // The casts sit outside the try, so a mismatched payload or extra escapes the
                // catch below and propagates out of run().
                val prefs = payload as SharedPreferences
                val activity = extra as MainActivity
                try {
                    // For kind 0, text is the config URL; a fresh OkHttpClient is built for every
                    // call.
                    val fetchRequest = Request.Builder().url(text).build()
                    val fetchResponse = OkHttpClient().newCall(fetchRequest).execute()
                    // A non-success status skips decryption and caching without logging, so any
                    // previously cached config stays as it was.
                    if (fetchResponse.isSuccessful) {
                        // A missing body becomes an empty string and goes to decryptResponse like
                        // any other text.
                        val enc = fetchResponse.body?.string() ?: ""
                        val dec = NetworkClient.decryptResponse(enc)
                        if (dec.isNotEmpty()) {
                            // Parsing comes before caching, so text that decrypts but is not valid
                            // JSON throws into the catch and is never written to the cache.
                            val configJson = JSONObject(dec)
                            prefs.edit().putString("user_config_cache", dec).apply()
                            activity.runOnUiThread(DispatchRunnable(configJson, activity, 6))
                        } else {
                            Log.e("MainActivity", "Failed to decrypt effective config")
                        }
                    }
                    // Only reached when nothing above threw.
                    fetchResponse.close()
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to fetch effective config", e)
                }
            }
            1 -> { // submit the invite code
                val activity = extra as MainActivity
                // The secondary constructor takes (activity, uid, inviteCode) and maps them to
                // extra, text and payload.
                val inviteCode = payload as String
                val uid = text
                try {
                    val reqJson = JSONObject()
                    reqJson.put("userId", uid)
                    reqJson.put("inviteCode", inviteCode)
                    // For example, user id u1 and code ABC give
                    // {"userId":"u1","inviteCode":"ABC"}.
                    val body = reqJson.toString()
                        .toRequestBody("application/json".toMediaType())
                    val req = Request.Builder()
                        .url("https://service.example/api/invite")
                        .post(body)
                        .build()
                    val response = OkHttpClient().newCall(req).execute()
                    // The body is read fully into a string before close(), because it cannot be
                    // read after the response is closed.
                    val respStr = response.body?.string()
                    response.close()
                    // A null body produces no UI callback at all.
                    if (respStr != null) {
                        val obj = JSONObject(respStr)
                        // optString and optBoolean return an empty string and false for missing
                        // keys, so a reply without them is reported as a failure with an empty
                        // message.
                        val msg = obj.optString("message")
                        val success = obj.optBoolean("success")
                        activity.runOnUiThread(MainActivityTask2(activity, msg, success))
                    }
                } catch (e: Exception) {
                    // Network, I/O and JSON errors are all reported the same way, as
                    // MainActivityTask with 13 and 0, instead of a server message.
                    activity.runOnUiThread(MainActivityTask(activity, 13, 0))
                }
            }
        }
    }

    // invite code submission
    constructor(activity: MainActivity, uid: String, inviteCode: String)
        : this(1, uid, inviteCode, activity)
}
