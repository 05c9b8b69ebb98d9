/*
 * Reports a failed settings request on the UI thread, with kind matching the SettingsCallback that
 * posted it: 0 re-enables the clear-memory button, 1 only shows the load error, and any other
 * value restores the save button.
 */
package app.actions

import ai.joymind.chat.R
import com.example.chuanbao.SettingsActivity
import util.ToastHelper
import java.io.IOException

class SettingsErrorTask(
    private val activity: SettingsActivity,
    private val error: IOException,
    private val kind: Int
) : java.lang.Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.clearMemoryButton.isEnabled = true
                // A null exception message becomes an empty string in the formatted text.
                ToastHelper.show(activity, activity.getString(R.string.memory_clear_failed, error.message ?: ""))
            }
            1 -> ToastHelper.show(activity, activity.getString(R.string.load_failed, error.message ?: ""))
            else -> {
                activity.saveButton.isEnabled = true
                activity.saveButton.text = activity.getString(R.string.save)
                ToastHelper.show(activity, activity.getString(R.string.save_fail, error.message ?: ""))
            }
        }
    }
}
