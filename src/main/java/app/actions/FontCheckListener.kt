/*
 * Applies a typeface to the settings screen's whole view tree when a font radio button becomes
 * checked, picking it from the button's key; unchecking does nothing.
 */
package app.actions

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.widget.CompoundButton
import com.example.chuanbao.InterfaceSettingsActivity

class FontCheckListener(
    private val activity: InterfaceSettingsActivity,
    private val key: String
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            val typeface: Typeface = when (key) {
                "sans" -> Typeface.SANS_SERIF
                "serif" -> Typeface.SERIF
                "monospace" -> Typeface.MONOSPACE
                "custom" -> {
                    // For custom, only a saved font URI is reapplied; if a font file was just
                    // picked, this returns without touching the typeface.
                    if (activity.pendingFontUri == null) {
                        val sp = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        val s = sp.getString("custom_font_uri", null)
                        if (s != null) {
                            // A missing or unreadable saved font is ignored and the current
                            // typeface stays.
                            try {
                                val pfd = activity.contentResolver.openFileDescriptor(
                                    Uri.parse(s),
                                    "r"
                                )
                                if (pfd != null) {
                                    val f = Typeface.Builder(pfd.fileDescriptor).build()
                                    // The typeface is built before the descriptor is closed, and
                                    // the early return skips the shared apply at the end.
                                    pfd.close()
                                    InterfaceSettingsActivity.applyTypefaceRecursively(activity.window.decorView, f)
                                    return
                                }
                            } catch (_: Exception) {
                            }
                        }
                    }
                    return
                }

                else -> Typeface.DEFAULT
            }
            InterfaceSettingsActivity.applyTypefaceRecursively(activity.window.decorView, typeface)
        }
    }
}
