/*
 * Runs one MainActivity action picked by kind and returns either the produced object, a new
 * UserGuideManager or one of three buttons, or Unit. Kinds 6 and 8 both take a snapshot of
 * pendingQueue, clear it and reset pttHeld under the queue's lock, then post a runnable carrying
 * that snapshot to the UI thread.
 */
package app.actions

import androidx.browser.trusted.DispatchRunnable
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.UserGuideManager
import kotlin.jvm.internal.Ref

class MainActivityProvider(
    private val activity: MainActivity,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> return UserGuideManager(activity)
            1 -> activity.audioHelper.clearQueue()
            2 -> return activity.btnChat
            3 -> return activity.btnTalk
            4 -> return activity.btnSettings
            5 -> {
                activity.logVisible = false
                synchronized(activity.logLines) {
                    activity.logLines.clear()
                }
            }
            6 -> {
                val autoSend = activity.autoSendEnabled
                // Draining only happens while talk is active, auto send is on and the state isn't
                // LISTENING; otherwise the queue and pttHeld are left as they are.
                if (activity.talkActive && autoSend && activity.chatState != ConversationState.LISTENING) {
                    // The UI runnable reads the drained list through this shared reference
                    val listRef = Ref.ObjectRef<List<Any?>>()
                    synchronized(activity.pendingQueue) {
                        activity.pttHeld = false
                        listRef.element = activity.pendingQueue.toList()
                        activity.pendingQueue.clear()
                    }
                    activity.runOnUiThread(DispatchRunnable(activity, listRef, 7))
                }
            }
            7 -> {
                activity.runOnUiThread(MainActivityTask(activity, 15, 0))
            }
            8 -> {
                if (activity.talkActive) {
                    val state = activity.chatState
                    // Only AI_PLAYING or PROCESSING qualifies here, and unlike kind 6 auto send
                    // isn't consulted.
                    if (state == ConversationState.AI_PLAYING || state == ConversationState.PROCESSING) {
                        val heldFrames = synchronized(activity.pendingQueue) {
                            activity.pttHeld = false
                            val held = activity.pendingQueue.toList()
                            activity.pendingQueue.clear()
                            held
                        }
                        activity.runOnUiThread(ActivityTask(activity, heldFrames, 2))
                    }
                }
            }
            else -> {
                // Every unlisted kind, including negative ones, hides the log and drops the
                // fragment reference.
                activity.logVisible = false
                activity.logFragment = null
            }
        }
        return Unit
    }
}
