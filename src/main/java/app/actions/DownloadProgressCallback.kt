/*
 * Adapts a two-argument progress callback into a UI-thread update. Both arguments are cast to
 * Number, truncated to Int and passed with the dialog's views to DownloadProgressRunnable.
 */
package app.actions

import android.app.AlertDialog
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.example.chuanbao.MainActivity

class DownloadProgressCallback(
    val activity: MainActivity,
    val progressBar: ProgressBar,
    val button: Button,
    val textView: TextView,
    val dialog: AlertDialog
) : (Any?, Any?) -> Any? {

    /**
     * A null or non-numeric argument throws before anything is posted; otherwise the result is
     * always Unit.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        val runnable = DownloadProgressRunnable(
            progressBar,
            (p0 as Number).toInt(),
            (p1 as Number).toInt(),
            button,
            textView,
            dialog
        )
        activity.runOnUiThread(runnable)
        return Unit
    }
}
