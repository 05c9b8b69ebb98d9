package actions

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.actions.DownloadProgressCallback
import com.example.chuanbao.MainActivity

/**
 * The update dialog's "update now" button. It starts the download with progress reported into the
 * dialog. A forced update keeps the dialog open until the download ends; otherwise the dialog
 * closes and the main screen's bar shows the progress.
 */
class DialogClickListener(
    private val forced: Boolean,
    private val activity: MainActivity,
    private val apkUrl: String,
    private val dialog: AlertDialog,
    private val progressBar: ProgressBar,
    private val textView: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        val button = v as Button
        // Disabled until the download fails, so one tap starts one download.
        button.isEnabled = false
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        textView.text = "正在下载..."
        activity.downloadUpdate(apkUrl, DownloadProgressCallback(activity, progressBar, button, textView, dialog))
        if (!forced) dialog.dismiss()
    }
}
