package app.actions

import android.content.DialogInterface
import android.os.Process

/**
 * kind 1 is the crash dialog's Close: it dismisses and ends the process, so the app is not left
 * running after the crash. Any other kind (the update dialog's "later") only dismisses.
 */
class DismissClickListener(
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        if (kind == 1) {
            Process.killProcess(Process.myPid())
        }
    }
}
