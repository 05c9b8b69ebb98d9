package app.actions

import android.app.AlertDialog
import android.app.DownloadManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Shows one progress report of the update download in the update dialog. status is the
 * DownloadManager status the poller read: success closes the dialog (the installer follows),
 * failure lets the button start the download again.
 */
class DownloadProgressRunnable(
    private val progressBar: ProgressBar,
    private val progress: Int,
    private val status: Int,
    private val button: Button,
    private val textView: TextView,
    private val dialog: AlertDialog
) : Runnable {
    override fun run() {
        progressBar.progress = progress
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                textView.text = "下载完成"
                dialog.dismiss()
            }
            DownloadManager.STATUS_FAILED -> {
                progressBar.visibility = View.GONE
                textView.text = "下载失败，请重试"
                button.isEnabled = true
            }
            else -> textView.text = "正在下载... $progress%"
        }
    }
}
