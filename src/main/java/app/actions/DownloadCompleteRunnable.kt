/*
 * Reacts to a finished download by hiding the progress bar, looking the download up by id and,
 * when it succeeded, opening the file with the package installer through a FileProvider content
 * URI. It touches a view, so it must run on the UI thread.
 */
package app.actions

import ai.joymind.chat.R
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import com.example.chuanbao.MainActivity
import util.ToastHelper
import java.io.File

class DownloadCompleteRunnable(
    private val activity: MainActivity,
    private val downloadId: Long
) : Runnable {
    override fun run() {

        activity.updateProgressBar.visibility = View.GONE

        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val query = DownloadManager.Query().setFilterById(downloadId)
        val c = dm.query(query)

        // No row for this id, or any status other than successful, skips straight to closing the
        // cursor.
        if (c.moveToFirst()) {
            val statusIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)

            if (c.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                val uriIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                val fileUriString = c.getString(uriIndex)

                if (fileUriString != null) {
                    val fileUri = Uri.parse(fileUriString)
                    // The local URI is treated as a file path; a URI with no path throws on the !!
                    // before any install attempt.
                    val file = File(fileUri.path!!)

                    // The authority is the package name plus .fileprovider and must match the
                    // app's declared provider, or getUriForFile throws.
                    val contentUri = FileProvider.getUriForFile(
                        activity,
                        activity.applicationContext.packageName + ".fileprovider",
                        file
                    )

                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        // Assigning flags replaces any existing ones, so NEW_TASK must be added
                        // afterwards or the assignment would drop it.
                        this.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        setDataAndType(contentUri, "application/vnd.android.package-archive")
                    }

                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Install Failed", e)
                        ToastHelper.showToast(
                            activity,
                            activity.getString(R.string.toast_install_failed)
                        )
                    }
                }
            }
        }
        c.close()
    }
}
