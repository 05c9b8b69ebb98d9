/*
 * Drives two settings switches. For action 0, turning the switch off saves floating_enabled as
 * false, stops FloatingWindowService and shows a toast. Turning it on first checks overlay
 * permission, and without it sends the user to the system overlay settings screen and sets the
 * switch back off. Only when permission is present is the flag saved as true and the service
 * started as a foreground service.
 */
package app.actions

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.widget.CompoundButton
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.service.FloatingWindowService
import util.ToastHelper

/**
 * What a change does depends on action. 0 drives the floating window from
 * InterfaceSettingsActivity, 1 stores auto_start in the given SharedPreferences, and any other
 * value does nothing. target must be the matching type, or the cast throws.
 */
class FloatingSwitchListener(
    val target: Any,
    val action: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (action) {
            0 -> {
                val activity = target as InterfaceSettingsActivity
                val prefs = activity.getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
                // The off path returns early, so none of the permission or start steps below run.
                if (!isChecked) {
                    prefs.edit().putBoolean("floating_enabled", false).apply()
                    activity.stopService(Intent(activity, FloatingWindowService::class.java))
                    ToastHelper.show(activity, "悬浮窗已关闭")
                    return
                }

                // Without this check the service would start with no right to draw over other
                // apps, so the user is sent to the settings screen for this package instead.
                if (!Settings.canDrawOverlays(activity)) {
                    ToastHelper.show(activity, "请授予悬浮窗权限")
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.packageName)
                    )
                    activity.startActivityForResult(intent, 1001)
                    // Setting isChecked to a new value fires the switch's listeners again. If this
                    // listener is registered on switchFloating, it re-enters with false and runs
                    // the off branch above.
                    activity.switchFloating.isChecked = false
                    return
                }

                prefs.edit().putBoolean("floating_enabled", true).apply()
                activity.startForegroundService(Intent(activity, FloatingWindowService::class.java))
                ToastHelper.show(activity, "悬浮窗已开启")
            }

            1 -> {
                // Auto-start toggle
                val preferences = target as SharedPreferences
                // The stored value always equals the new switch state, with no checks or side
                // effects.
                preferences.edit().putBoolean("auto_start", isChecked).apply()
            }
        }
    }
}
