package actions

import app.actions.MainActivityTask
import app.actions.TalkButtonRunnable
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager

/**
 * Lets the floating ball talk through the main screen: a press and a release of the ball become a
 * press and a release (or cancel) of btnTalk on the UI thread.
 */
class PttCallback(
    private val activity: MainActivity
) : ChatManager.MainActivityPttCallback {
    override fun onFloatingPttDown() {
        activity.runOnUiThread(MainActivityTask(activity, 14, 0.toByte()))
    }

    override fun onFloatingPttUp(isCancelled: Boolean) {
        activity.runOnUiThread(TalkButtonRunnable(isCancelled, activity, 0))
    }
}
