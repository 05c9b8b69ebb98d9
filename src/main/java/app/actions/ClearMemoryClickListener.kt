/*
 * Dialog button handler with two actions chosen by mode: mode 0 signs out of Google Sign-In and
 * hands completion to LoginResultHandler, and any other mode posts a clear-memory request for this
 * device. The activity is typed BaseActivity but is cast to MainActivity or SettingsActivity by
 * mode, so each mode must be paired with the matching activity type or the cast throws.
 */
package app.actions

import android.content.DialogInterface

import com.example.chuanbao.BaseActivity
import com.example.chuanbao.MainActivity
import com.example.chuanbao.SettingsActivity
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.network.NetworkClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

import org.json.JSONObject

class ClearMemoryClickListener(
    private val activity: BaseActivity,
    private val mode: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int,
    ) {
        when (mode) {
            0 -> {
                val activity = activity as MainActivity
                // Sign-out uses a client built from default sign-in options rather than a stored
                // client.
                val gso =
                    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
                GoogleSignIn
                    .getClient(activity, gso)
                    .signOut()
                    .addOnCompleteListener(activity, LoginResultHandler(activity))
            }
            else -> {
                val activity = activity as SettingsActivity
                val userId = UserManager.getOrGenerateDeviceId()

                // Both request values come from the hashed device id: it is sent as userId in the
                // body and also signed, with the signature placed in the query.
                val calculatedUserId = NetworkClient.getCalculatedMd5(userId)
                val sig = NetworkClient.calculateSignature(calculatedUserId)
                val url = "https://www.app-backend.example/api/clear_memory?sig=$sig"
                val json = JSONObject()
                json.put("userId", calculatedUserId)
                val body =
                    json
                        .toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder().url(url).post(body).build()
                // The button is disabled before the call is queued; the response is delivered
                // asynchronously to SettingsCallback in mode 0 on OkHttp's callback thread.
                activity.clearMemoryButton.isEnabled = false
                activity.httpClient.newCall(request).enqueue(SettingsCallback(activity, 0))
            }
        }
    }
}
