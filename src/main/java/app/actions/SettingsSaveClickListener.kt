/*
 * Click handler for two SettingsActivity buttons chosen by mode. Mode 0 shows a confirmation
 * dialog whose positive button runs ClearMemoryClickListener in its request mode. Any other mode
 * gathers the settings form into one JSON object and posts it as this device's user config, with
 * the result going to SettingsCallback in mode 2.
 */
package app.actions

import ai.joymind.chat.R

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.example.chuanbao.SettingsActivity

import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

import org.json.JSONObject

class SettingsSaveClickListener(
    private val activity: SettingsActivity,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            // Cancel passes a null listener, so it only closes the dialog.
            0 ->
                AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.confirm_clear_memory))
                    .setPositiveButton(
                        activity.getString(R.string.confirm),
                        ClearMemoryClickListener(activity, 1),
                    )
                    .setNegativeButton(activity.getString(R.string.cancel), null)
                    .show()
            else -> {
                // With no deviceHash the click does nothing: no request is built and the button is
                // left as it is.
                val hash = activity.deviceHash ?: return

                val obj = JSONObject()
                // A selection that is not an OptionItem, such as null on an empty spinner, leaves
                // both keys out instead of sending null.
                if (activity.llmSpinner.selectedItem is OptionItem) {
                    val item = activity.llmSpinner.selectedItem as OptionItem
                    obj.put("llm_model", item.value)
                    obj.put("llm", item.extras)
                }
                if (activity.voiceSpinner.selectedItem is OptionItem) {
                    val item = activity.voiceSpinner.selectedItem as OptionItem
                    obj.put("tts_voice", item.value)
                    obj.put("tts", item.extras)
                }
                // Text fields are sent as typed, an empty field as an empty string; the two
                // switches are sent as booleans.
                obj.put("nickname", activity.nicknameInput.text.toString())
                obj.put("prompt", activity.promptInput.text.toString())
                obj.put("memory_enabled", activity.memorySwitch.isChecked)
                obj.put("speaker_lock_enabled", activity.speakerLockSwitch.isChecked)

                val request =
                    okhttp3.Request
                        .Builder()
                        .url("https://www.app-backend.example/api/user-config/$hash")
                        .post(
                            obj.toString().toRequestBody("application/json; charset=utf-8".toMediaType()),
                        ).build()

                // The button is disabled and relabelled before the request is queued.
                activity.saveButton.isEnabled = false
                activity.saveButton.text = activity.getString(R.string.saving)
                activity.httpClient.newCall(request).enqueue(SettingsCallback(activity, 2))
            }
        }
    }
}
