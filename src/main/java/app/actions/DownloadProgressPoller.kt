/*
 * Polls DownloadManager once a second for one download, mirroring its percent onto the activity's
 * update progress bar and reporting percent and status to an optional callback. Each run reposts
 * itself on the given handler until the download succeeds or fails, or its row or status column
 * cannot be read. A run also stops at once when progressDownloadId on the activity no longer
 * equals this poller's id, which ends an older poller after the id changes. After success the full
 * bar stays visible for two seconds.
 */
package app.actions

import ai.joymind.chat.R

import android.app.DownloadManager
import android.content.Context
import android.os.Handler
import android.view.View

import com.example.chuanbao.MainActivity

import util.ToastHelper

class DownloadProgressPoller(
    private val activity: MainActivity,
    private val downloadId: Long,
    private val progressCallback: ((Int, Int) -> Any?)?,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Id mismatch hides the bar and returns without reposting, ending this poller.
        if (activity.progressDownloadId != downloadId) {
            activity.updateProgressBar.visibility = View.GONE
            return
        }
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        
        var keepPolling = true
        // use closes the cursor even if reading a column throws.
        manager.query(query).use { cursor ->
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (statusIndex != -1) {
                    val status = cursor.getInt(statusIndex)
                    when (status) {
                        // The callback's second argument is the DownloadManager status constant.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            activity.updateProgressBar.progress = 100
                            progressCallback?.invoke(100, DownloadManager.STATUS_SUCCESSFUL)
                            keepPolling = false
                        }
                        DownloadManager.STATUS_FAILED -> {
                            activity.updateProgressBar.visibility = View.GONE
                            ToastHelper.show(activity, activity.getString(R.string.toast_update_download_failed))
                            progressCallback?.invoke(0, DownloadManager.STATUS_FAILED)
                            keepPolling = false
                        }
                        else -> {
                            val bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            // A total of zero or less, as before the size is known, skips the
                            // update but keeps polling.
                            if (totalBytes > 0) {
                                // Multiplying before dividing keeps whole percents in Long
                                // arithmetic: 3,500,000 of 10,000,000 bytes gives 350,000,000 /
                                // 10,000,000 = 35.
                                val progress = (bytesDownloaded * 100 / totalBytes).toInt()
                                activity.updateProgressBar.progress = progress
                                progressCallback?.invoke(progress, DownloadManager.STATUS_RUNNING)
                            }
                        }
                    }
                } else {
                    // A missing status column or a missing row ends polling, and the bar is then
                    // hidden below unless it already shows 100.
                    keepPolling = false
                }
            } else {
                keepPolling = false
            }
        }

        if (keepPolling) {
            handler.postDelayed(this, 1000)
        } else {
            // A full bar is hidden after a two second delay; any other stopping case hides it at
            // once.
            if (activity.updateProgressBar.progress >= 100) {
                handler.postDelayed({ activity.updateProgressBar.visibility = View.GONE }, 2000)
            } else {
                activity.updateProgressBar.visibility = View.GONE
            }
        }
    }
}
