/*
 * Runs one deferred UI action picked by kind, reading its two inputs from target and extra.
 * SwitchRunnable's kind 4 builds the sorted system font list off the caller's thread and posts
 * kind 3 here through runOnUiThread, so the dialog code runs on the UI thread. The other kinds act
 * on MainActivity or SettingsActivity: re-theming views after a configuration change, showing a
 * crash dialog, passing JSON config on, starting a voice turn, or loading settings.
 */
package androidx.browser.trusted

import ai.joymind.chat.R
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Color
import android.os.Process
import android.util.Log
import androidx.core.view.WindowInsetsControllerCompat
import app.actions.ConversationState
import app.actions.DialogClickListener
import app.actions.DismissClickListener
import app.actions.FontListAdapter
import app.actions.MainActivityTask2
import com.example.chuanbao.InterfaceSettingsActivity
import com.example.chuanbao.MainActivity
import com.example.chuanbao.SettingsActivity
import kotlin.jvm.internal.Ref
import util.ToastHelper
import java.io.File
import org.json.JSONObject

/**
 * Runs one deferred action that needs two values. Both target and extra are cast unchecked to the
 * types that kind expects. Any other kind does nothing.
 */
class DispatchRunnable(
  val target: Any,
  val extra: Any,
  val kind: Int,
) : Runnable {
  /**
   * The casts are unchecked, so a target or extra of the wrong type throws ClassCastException
   * here. For the generic casts, List<File> and Ref.ObjectRef, only the outer type is checked at
   * this point; a wrong element type fails later, where an element is used.
   */
  override fun run() {
    when (kind) {
      3 -> {
        val fonts = target as List<File>
        val activity = extra as InterfaceSettingsActivity
        // An empty font list shows the import_failed toast instead of an empty dialog.
        if (fonts.isEmpty()) {
          val message = activity.getString(R.string.import_failed)
          ToastHelper.showToast(activity, message)
        } else {
          val previewText = activity.getString(R.string.preview_text)
          val adapter = FontListAdapter(activity, fonts, previewText)
          // The click listener gets the same fonts list that the adapter shows, so both work from
          // one list and one order.
          AlertDialog.Builder(activity).setTitle(activity.getString(R.string.system_fonts_title))
            .setAdapter(adapter, DialogClickListener(fonts, activity, 0))
            .setNegativeButton(activity.getString(R.string.close), null).show()
        }
      }
      4 -> {
        val activity = target as MainActivity
        val newConfig = extra as Configuration
        // Each color is looked up again through resolveThemeColor, so the views take the values of
        // the theme that is now active.
        activity.root.setBackgroundColor(activity.resolveThemeColor(android.R.attr.windowBackground))
        activity.bottomArea.setBackgroundColor(activity.resolveThemeColor(R.attr.surfaceColor))
        val holder = activity.scrollHolder
        // scrollHolder may be null, and then the three message texts are not recolored.
        if (holder != null) {
          holder.txtAi.setTextColor(activity.resolveThemeColor(android.R.attr.textColorPrimary))
          holder.txtUser.setTextColor(activity.resolveThemeColor(android.R.attr.textColorSecondary))
          holder.txtSystem.setTextColor(activity.resolveThemeColor(android.R.attr.textColorTertiary))
        }
        activity.btnTalk.setTextColor(activity.resolveThemeColor(R.attr.colorPrimary))
        activity.btnSettings.setColorFilter(activity.resolveThemeColor(android.R.attr.textColorPrimary))
        activity.btnChat.setColorFilter(activity.resolveThemeColor(android.R.attr.textColorPrimary))
        // Only the IDLE state resets the status dot to gray. In any other state the dot keeps its
        // current color.
        if (activity.chatState == ConversationState.IDLE) {
          activity.scrollHolder?.statusDot?.updateState(Color.GRAY, false)
        }
        activity.window.statusBarColor = activity.resolveThemeColor(android.R.attr.statusBarColor)
        val decorView = activity.window.decorView
        // Dark status bar icons unless night mode is on.
        WindowInsetsControllerCompat(activity.window, decorView).isAppearanceLightStatusBars =
          (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
      }
      5 -> {
        val activity = target as MainActivity
        val throwable = extra as Throwable
        // If the crash dialog cannot be built or shown, the stack trace is printed and the process
        // is killed, so the app is not left running after the failure.
        try {
          AlertDialog.Builder(activity).setTitle("App Crashed")
            .setMessage(Log.getStackTraceString(throwable))
            .setPositiveButton("Copy", DialogClickListener(activity, throwable, 2))
            .setNegativeButton("Close", DismissClickListener(1)).show()
        } catch (e: Exception) {
          e.printStackTrace()
          Process.killProcess(Process.myPid())
        }
      }
      6 -> {
        val json = target as JSONObject
        val activity = extra as MainActivity
        activity.networkClient.setConfig(json)
      }
      7 -> {
        val activity = target as MainActivity
        val ref = extra as Ref.ObjectRef<List<ByteArray>>
        // Queued audio from the previous turn is dropped before a new talk starts.
        activity.audioQueue.clear()
        val state = activity.chatState
        // Talking while the AI answers interrupts the current playback.
        val interrupting = state == ConversationState.AI_PLAYING || state == ConversationState.PROCESSING
        // For example, in AI_PLAYING or PROCESSING, interrupting is true, so playback is ducked
        // and startNewTalk(true) runs. In IDLE none of this happens and startNewTalk(false) runs.
        // The flag is stored before the worker starts.
        activity.ignoreInterruption = interrupting
        if (interrupting) {
          activity.audioHelper.duckPlayback()
        }
        activity.startNewTalk(interrupting)
        // The worker gets the same interrupting flag and the shared ref, and it runs on a new
        // thread, not the caller's.
        Thread(MainActivityTask2(activity, interrupting, ref)).start()
      }
      8 -> (target as SettingsActivity).loadSettings(extra as JSONObject)
    }
  }
}
