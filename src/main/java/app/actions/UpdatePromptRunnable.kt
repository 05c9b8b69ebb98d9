/*
 * Wraps one showUpdateDialog call and its four arguments as a Runnable, so the call can be handed
 * to any API that takes one.
 */
package app.actions

import com.example.chuanbao.MainActivity

class UpdatePromptRunnable(
    val activity: MainActivity,
    val newVersion: String,
    val updateDesc: String,
    val downloadUrl: String,
    val isForceUpdate: Boolean
) : Runnable {

    override fun run() {
        activity.showUpdateDialog(
            newVersion,
            updateDesc,
            downloadUrl,
            isForceUpdate
        )
    }
}
