/*
 * Click handler for several MainActivity controls, chosen by mode: mode 0 shares an invite, mode 1
 * and the default mode open the log viewer after a burst of taps, and mode 2 toggles live talk.
 * The two tap modes count differently: mode 1 needs 20 taps each under one second apart, the
 * default needs five taps with gaps of at most two seconds.
 */
package app.actions

import android.content.Intent
import android.view.View

import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.ui.LogViewerFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainButtonClickListener(
    private val activity: MainActivity,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // The device id is both the invite code in the text and the id parameter of the
                // share link.
                val shareId = UserManager.getOrGenerateDeviceId()
                val shareUrl = "https://www.app-backend.example/share_invite.html?id=$shareId"
                val shareText = "快来加入叨叨，输入我的邀请码 $shareId 解锁一个月畅聊会员！ $shareUrl"

                val sendIntent =
                    Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        type = "text/plain"
                    }
                // The chooser lets the user pick any app that accepts plain text.
                val shareIntent = Intent.createChooser(sendIntent, "分享给好友")
                activity.startActivity(shareIntent)
            }
            1 -> {
                val now = System.currentTimeMillis()
                // A tap within 1 s of the previous one extends the streak, and a slower tap
                // restarts it at 1. lastLogTapTime and logTapCount are also shared with the
                // default-mode counter.
                if (now - activity.lastLogTapTime < 1000) {
                    activity.logTapCount++
                } else {
                    activity.logTapCount = 1
                }
                activity.lastLogTapTime = now
                // On the 20th fast tap the count returns to 0, so the next fast tap starts a new
                // streak at 1.
                if (activity.logTapCount >= 20) {
                    activity.logTapCount = 0
                    activity.logVisible = true
                    // The log is emptied and the activity's own list is passed to the viewer,
                    // whereas the default mode passes a snapshot copied under the list's lock.
                    activity.logLines.clear()
                    val timeLabel =
                        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                    activity.logLines.add("[System] Logging started at $timeLabel")
                    // The fragment's callback builds MainActivityProvider with mode 5 and invokes
                    // it.
                    LogViewerFragment(activity.logLines) { MainActivityProvider(activity, 5)() }.also { activity.logFragment = it }.show(activity.supportFragmentManager, "LogViewer")
                }
            }
            2 -> {
                // An active talk is reset; otherwise live talk starts with the typewriters
                // stopped, playback queue cleared and visualizer shown.
                if (activity.talkActive) {
                    activity.resetConversation()
                } else {
                    activity.stopTypewriters()
                    activity.showModeSwitch("实时聊天")
                    activity.audioHelper.clearQueue()
                    activity.lastStartTime = System.currentTimeMillis()
                    activity.talkActive = true
                    activity.micVisualizer.reset()
                    activity.micVisualizer.visibility = View.VISIBLE
                    // The reset block and startRecording run only while bargeInPending is false,
                    // and setting it first means a second tap skips them until it is cleared
                    // elsewhere; the idle state below is set either way.
                    if (!activity.bargeInPending) {
                        activity.bargeInPending = true
                        activity.setResponseState(ConversationState.IDLE)
                        ChatManager.setFloatingPttActive(false)
                        activity.lastUserText = ""
                        activity.pendingTalks.clear()
                        activity.handledIds.clear()
                        activity.pendingIndex = -1
                        activity.stopTypewriters()
                        // Binding -1 goes with pendingIndex -1 and the cleared talk lists.
                        activity.bindTalkId(-1)
                        activity.audioHelper.resetVadState()
                        activity.startRecording(true)
                    }
                    activity.setResponseState(ConversationState.IDLE)
                }
            }
            else -> {
                val now = System.currentTimeMillis()
                // Unlike mode 1, a gap of exactly 2000 ms keeps the streak; a longer gap resets to
                // 0 before the increment, so that tap counts as 1.
                if (now - activity.lastLogTapTime > 2000) {
                    activity.logTapCount = 0
                }
                activity.logTapCount++
                activity.lastLogTapTime = now
                if (activity.logTapCount >= 5) {
                    activity.logTapCount = 0
                    activity.logVisible = true
                    // The snapshot is taken under the same lock as logLines, so the viewer gets a
                    // fixed copy.
                    val logsCopy =
                        synchronized(activity.logLines) {
                            ArrayList(activity.logLines)
                        }
                    activity.logFragment =
                        LogViewerFragment(logsCopy) { MainActivityProvider(activity, 9)() }
                    activity.logFragment!!.show(activity.supportFragmentManager, "LogViewer")
                }
            }
        }
    }
}
