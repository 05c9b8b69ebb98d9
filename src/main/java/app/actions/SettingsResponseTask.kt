/*
 * Reacts on the UI thread to the HTTP response of a settings request, with kind matching the
 * SettingsCallback that posted it. Only the status code and success flag are read, never the body.
 */
package app.actions

import ai.joymind.chat.R
import android.app.Activity
import com.example.chuanbao.SettingsActivity
import util.ToastHelper

class SettingsResponseTask(
    private val activity: SettingsActivity,
    private val response: okhttp3.Response,
    private val kind: Int
) : java.lang.Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.clearMemoryButton.isEnabled = true
                if (response.isSuccessful) {
                    ToastHelper.show(activity, activity.getString(R.string.memory_cleared))
                } else {
                    ToastHelper.show(activity, activity.getString(R.string.memory_clear_failed, "HTTP ${response.code}"))
                }
            }
            // SettingsCallback posts kind 1 only for non-success responses, so this branch shows
            // the code as an error with no success check.
            1 -> ToastHelper.show(activity, activity.getString(R.string.error_code, response.code))
            else -> {
                // The save button is restored before the status check, so it is usable again
                // whether the save succeeded or not.
                activity.saveButton.isEnabled = true
                activity.saveButton.text = activity.getString(R.string.save)
                if (response.isSuccessful) {
                    ToastHelper.show(activity, activity.getString(R.string.saved_config_updated))
                    // On success the activity returns RESULT_OK to its caller and closes; on
                    // failure it stays open and shows the server code.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    ToastHelper.show(activity, activity.getString(R.string.server_error, response.code))
                }
            }
        }
    }
}
