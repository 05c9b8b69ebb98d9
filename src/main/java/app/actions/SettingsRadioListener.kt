/*
 * Handles radio group changes on the settings screen. For action 0, the checked button's tag is
 * saved as floating_pos, and the floating service is restarted if its switch is on. For any other
 * action, the tag becomes the transport mode and is applied to the current network client.
 */
package app.actions

import android.content.Intent
import android.widget.RadioButton
import android.widget.RadioGroup
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.network.TransportPreference
import com.example.chuanbao.service.FloatingWindowService

class SettingsRadioListener(
    val activity: InterfaceSettingsActivity,
    val action: Int
) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        if (action == 0) {
            // The button is looked up through the activity, and its tag is turned into a string. A
            // button without a tag is stored as the text null.
            val rb = activity.findViewById<RadioButton>(checkedId)
            val pos = rb.tag.toString()
            activity.getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("floating_pos", pos)
                .apply()

            // Restart the floating window so it picks up the new position
            if (activity.switchFloating.isChecked) {
                val intent = Intent(activity, FloatingWindowService::class.java)
                // Stopping before starting recreates the service so it reads the new position.
                activity.stopService(intent)
                activity.startService(intent)
            }
        } else {
            // A cleared group reports an id of -1, which finds no button, so nothing is saved.
            val selectedButton = group.findViewById<RadioButton>(checkedId)
            if (selectedButton != null) {
                val mode = selectedButton.tag.toString()
                TransportPreference.setMode(activity, mode)
                // With no network client, only the saved mode changes, to be used later.
                ChatManager.getNetworkClient()?.applyTransportPreference()
            }
        }
    }
}
