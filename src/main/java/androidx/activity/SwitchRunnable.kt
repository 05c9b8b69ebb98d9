package androidx.activity

import ai.joymind.chat.R
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.browser.trusted.DispatchRunnable
import app.actions.FileNameComparator
import app.actions.FontFileFilter
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.SettingsActivity
import util.ToastHelper
import java.io.File

/**
 * Runs one deferred action chosen by kind. The target must be the type that kind casts it to, or
 * run throws ClassCastException. Any other kind does nothing.
 */
class SwitchRunnable(
  val target: Any,
  val kind: Int,
) : Runnable {
  // Each kind selects one deferred action to run on the target.
  override fun run() {
    when (kind) {
      0 -> (target as ComponentActivity).invalidateMenu()
      2 -> (target as OnBackPressedDispatcher).onBackPressed()
      4 -> {
        val activity: Activity = target as InterfaceSettingsActivity
        // listFiles returns null when the directory is missing or unreadable. That becomes an
        // empty list, which kind 3 of DispatchRunnable reports as an import failure.
        val fonts = File("/system/fonts").listFiles(FontFileFilter())?.sortedWith(FileNameComparator(0))
          ?: emptyList()
        // The directory is listed on whichever thread runs this, and only the dialog is built on
        // the UI thread.
        activity.runOnUiThread(DispatchRunnable(fonts, activity, 3))
      }
      5 -> (target as AlertDialog).dismiss()
      6 -> {
        val context: Context = target as SettingsActivity
        val message = context.getString(R.string.parse_error)
        ToastHelper.showToast(context, message)
      }
    }
  }
}
