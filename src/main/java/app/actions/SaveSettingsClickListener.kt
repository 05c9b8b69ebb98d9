/*
 * Kind 0 shows a loading toast and starts SwitchRunnable on a new thread; any other kind saves
 * theme, transport and font choices to app_prefs, applies the night mode and closes the settings
 * screen. Font mode follows the checked radio button's tag, or becomes custom when no button is
 * checked and either a font was picked or custom was already stored.
 */
package app.actions

import ai.joymind.chat.R
import android.content.Context
import android.view.View
import android.widget.RadioButton
import androidx.activity.SwitchRunnable
import androidx.appcompat.app.AppCompatDelegate
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.network.TransportPreference
import util.ToastHelper

class SaveSettingsClickListener(
    private val activity: InterfaceSettingsActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind == 0) {
            ToastHelper.showToast(
                activity,
                activity.getString(R.string.loading_fonts)
            )
            Thread(SwitchRunnable(activity, 4)).start()
        } else {
            val sp = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val editor = sp.edit()
            val selectedTheme = (activity.spinnerTheme.selectedItem as StringPair).second
            editor.putString("theme_mode", selectedTheme)
            editor.putString("transport_mode", TransportPreference.currentMode())
            val checkedId = activity.radioGroupFont.checkedRadioButtonId
            if (checkedId != View.NO_ID) {
                val rb = activity.findViewById<RadioButton>(checkedId)
                editor.putString("font_mode", rb.tag.toString())
            } else if (activity.pendingFontUri != null || sp.getString("font_mode", "") == "custom") {
                editor.putString("font_mode", "custom")
                val uri = activity.pendingFontUri
                // A stored custom mode without a newly picked file keeps the previous
                // custom_font_uri and custom_font_name.
                if (uri != null) {
                    editor.putString("custom_font_uri", uri.toString())
                    var fileName: String? = null
                    if (uri.scheme == "content") {
                        val cursor = activity.contentResolver.query(uri, null, null, null, null)
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    // _display_name is the name column for content URIs; a missing
                                    // column gives index -1 and leaves fileName null.
                                    val idx = cursor.getColumnIndex("_display_name")
                                    if (idx >= 0) fileName = cursor.getString(idx)
                                }
                            } catch (e: Throwable) {
                                // The cursor is closed both on the normal path and before
                                // rethrowing.
                                cursor.close()
                                throw e
                            }
                            cursor.close()
                        }
                    }
                    // Falls back to the last path segment, e.g. /fonts/My.ttf gives My.ttf; a null
                    // path ends as unknown.ttf.
                    if (fileName == null) {
                        fileName = uri.path
                        val cut = fileName?.lastIndexOf('/') ?: -1
                        if (cut != -1) fileName = fileName!!.substring(cut + 1)
                    }
                    editor.putString("custom_font_name", fileName ?: "unknown.ttf")
                }
            }
            editor.apply()
            ToastHelper.showToast(
                activity,
                activity.getString(R.string.saved_config_updated)
            )
            // Any theme value other than light or dark follows the system setting.
            val mode = when (selectedTheme) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            AppCompatDelegate.setDefaultNightMode(mode)
            activity.finish()
        }
    }
}
