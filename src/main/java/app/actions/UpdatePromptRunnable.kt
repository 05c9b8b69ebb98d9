package app.actions

import com.example.chuanbao.MainActivity
import kotlin.jvm.internal.Ref

/**
 * updateDesc.element is read when run() executes, not at construction. It must hold a String by
 * then.
 */
class UpdatePromptRunnable(
    val activity: MainActivity,
    val newVersion: String,
    val updateDesc: Ref.ObjectRef<*>,
    val downloadUrl: String,
    val isForceUpdate: Boolean
) : Runnable {

    override fun run() {
        activity.showUpdateDialog(
            newVersion,
            updateDesc.element as String,
            downloadUrl,
            isForceUpdate
        )
    }
}
