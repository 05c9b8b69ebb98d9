/*
 * On playback end, informs the floating listener if one exists, then posts MainActivityTask 17 to
 * the UI thread.
 */
package app.actions

import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager

class PlaybackEndAction(
    val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        ChatManager.getFloatingListener()?.onFloatingPlaybackEnd()
        activity.runOnUiThread(MainActivityTask(activity, 17, 0.toByte()))
    }
}
