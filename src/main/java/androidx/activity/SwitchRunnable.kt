package androidx.activity

import ai.joymind.chat.R
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.browser.trusted.DispatchRunnable
import androidx.constraintlayout.helper.widget.Carousel
import androidx.customview.widget.ViewDragHelper
import app.actions.FileNameComparator
import app.actions.FontFileFilter
import callback.Action
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.SettingsActivity
import com.example.chuanbao.network.NetworkClient
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.timepicker.e_2
import com.google.firebase.installations.FirebaseInstallations
import kcp.KcpClient
import kcp.KcpServer
import sheet.SideSheetCallback
import task.BackgroundTask
import textfield.ActionHolder
import textfield.InputHolder
import util.ToastHelper
import java.io.File

/**
 * Runs one deferred action chosen by kind. The target must be the type that kind casts it to, or
 * run throws ClassCastException. Any kind outside 0 to 14 falls to the last branch.
 */
class SwitchRunnable(
  val target: Any,
  val kind: Int,
) : Runnable {
  // Each kind selects one deferred action to run on the target.
  override fun run() {
    when (kind) {
      0 -> (target as ComponentActivity).invalidateMenu()
      1 -> ComponentDialog.a(target as ComponentDialog)
      2 -> (target as OnBackPressedDispatcher).onBackPressed()
      3 -> Carousel.a(target as Carousel)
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
      7 -> NetworkClient.runStartAction(target as Action)
      8 -> (target as e_2).a()
      9 -> FirebaseInstallations.d(target as FirebaseInstallations)
      10 -> (target as BackgroundTask).execute()
      11 -> {
        // Keeps settling while the drag helper moves, otherwise commits the target state.
        val tracker = target as SideSheetCallback
        // The flag is cleared first, so it is already false when continueSettling is called again
        // below.
        tracker.isPosted = false
        val behavior = tracker.behavior as SideSheetBehavior<*>
        val dragHelper: ViewDragHelper? = behavior.i
        if (dragHelper != null && dragHelper.continueSettling(true)) {
          tracker.continueSettling(tracker.targetState)
        } else if (behavior.h == 2) {
          behavior.a(tracker.targetState)
        }
      }
      12 -> KcpClient.b(target as KcpClient)
      13 -> KcpServer.b(target as KcpServer)
      14 -> (target as InputHolder).setIconVisible(true)
      else -> {
        // This branch runs for every kind that is not 0 to 14.
        val holder = target as ActionHolder
        val popupShowing = holder.autoCompleteTextView.isPopupShowing
        holder.setChecked(popupShowing)
        // The popup state is kept so later code can compare it with the checked state set just
        // above.
        holder.popupWasShowing = popupShowing
      }
    }
  }
}
