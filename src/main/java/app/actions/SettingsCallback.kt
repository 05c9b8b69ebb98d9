/*
 * Routes the outcome of an OkHttp request made from SettingsActivity to UI-thread tasks, with kind
 * naming the request. Kind 0 and any kind other than 0 or 1 (sent on as 2) hand the response or
 * error to SettingsResponseTask or SettingsErrorTask. Kind 1 parses a JSON body and caches it
 * instead.
 */
package app.actions

import android.content.Context
import com.example.chuanbao.SettingsActivity
import org.json.JSONObject

class SettingsCallback(
    private val activity: SettingsActivity,
    private val kind: Int
) : okhttp3.Callback {

    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        when (kind) {
            0 -> activity.runOnUiThread(SettingsErrorTask(activity, e, 0))
            1 -> activity.runOnUiThread(SettingsErrorTask(activity, e, 1))
            else -> activity.runOnUiThread(SettingsErrorTask(activity, e, 2))
        }
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        when (kind) {
            0 -> {
                activity.runOnUiThread(SettingsResponseTask(activity, response, 0))
                // The response is closed right after posting, so the posted task may read only
                // status fields such as code and isSuccessful, not the body.
                response.close()
            }
            // use closes the response on every exit, including the early return for a non-success
            // status.
            1 -> response.use { resp ->
                if (!resp.isSuccessful) {
                    activity.runOnUiThread(SettingsResponseTask(activity, resp, 1))
                    return
                }
                // A missing body is treated as an empty JSON object, which parses and is cached as
                // "{}".
                val bodyStr = resp.body?.string() ?: "{}"
                try {
                    val json = JSONObject(bodyStr)
                    // The text is cached only after JSONObject has parsed it, so a body that fails
                    // to parse is neither cached nor dispatched and goes to the catch branch.
                    activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .edit().putString("settings_cache", bodyStr).apply()
                    activity.runOnUiThread(androidx.browser.trusted.DispatchRunnable(activity, json, 8))
                } catch (e: Exception) {
                    activity.runOnUiThread(androidx.activity.SwitchRunnable(activity, 6))
                }
            }
            else -> {
                activity.runOnUiThread(SettingsResponseTask(activity, response, 2))
                response.close()
            }
        }
    }
}
