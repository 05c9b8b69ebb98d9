/*
 * Handles a dialog click according to kind, casting target and extra to what that kind needs: 0
 * picks a font file, 1 submits an invite code, and any other value copies a crash stack trace to
 * the clipboard. A mismatched pairing of kind and arguments throws ClassCastException on click.
 */
package app.actions

import ai.joymind.chat.R
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.widget.EditText
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.UserManager
import util.ToastHelper
import java.io.File

class DialogClickListener(
    private val target: Any,
    private val extra: Any,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                // which indexes files, so the list must match the dialog's item order.
                val files = target as List<*>
                val activity = extra as InterfaceSettingsActivity
                val file = files[which] as File
                val uri = Uri.parse(file.absolutePath)
                // Unchecking the preset buttons leaves no radio checked, which routes the next
                // save into the custom branch that stores pendingFontUri.
                activity.radioGroupFont.clearCheck()
                activity.pendingFontUri = uri
                activity.txtCurrentFile.text = activity.getString(
                    R.string.current_font_file, file.name
                )
                // A file that fails to load as a font only prints its stack trace; pendingFontUri
                // and the label stay set.
                try {
                    val typeface = Typeface.createFromFile(file)
                    InterfaceSettingsActivity.applyTypefaceRecursively(activity.window.decorView, typeface)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            1 -> {
                val editText = target as EditText
                val activity = extra as MainActivity
                val code = editText.text.toString().trim()
                if (code.isNotEmpty()) {
                    val deviceId = UserManager.getOrGenerateDeviceId()
                    // An empty device id drops the code silently; otherwise ActionRunnable runs on
                    // a new thread, off the UI thread.
                    if (deviceId.isNotEmpty()) {
                        Thread(ActionRunnable(activity, deviceId, code)).start()
                    }
                } else {
                    // A blank or whitespace-only entry only shows a toast.
                    ToastHelper.showToast(activity, "请输入邀请码")
                }
            }
            else -> {
                val activity = target as MainActivity
                val throwable = extra as Throwable
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(
                    ClipData.newPlainText(
                        "Crash Log",
                        Log.getStackTraceString(throwable)
                    )
                )
            }
        }
    }
}
