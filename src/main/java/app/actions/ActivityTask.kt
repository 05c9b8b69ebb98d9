/*
 * Runnable that applies a queued step to MainActivity, with an integer mode choosing the step.
 * Modes 0 and 1 attach a suggestion list to the newest conversation and refresh its row. Mode 2
 * prepares a new talk, then starts a fresh thread that runs the same task in mode 3. Any other
 * mode starts a conversation and feeds audio frames into the activity's audio queue. The untyped
 * pending list is cast by mode without a runtime element check, so callers must pass Strings for
 * modes 0 and 1 and ByteArrays for the frame mode.
 */
package app.actions

import com.example.chuanbao.MainActivity

class ActivityTask(
    val activity: MainActivity,
    val pending: List<*>,
    val mode: Int,
) : Runnable {
    /**
     * Same object as the primary constructor, taking pending before activity.
     */
    constructor(pending: List<*>, activity: MainActivity, mode: Int) : this(activity, pending, mode)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (mode) {
            0 -> {
                val suggestions = pending as List<String>
                // With no conversations there is no row to update, so the suggestions are dropped;
                // otherwise the last index is used, for example row 2 when three conversations
                // exist.
                if (activity.conversations.isNotEmpty()) {
                    activity.conversations.last().suggestions = suggestions
                    activity.adapter.notifyItemChanged(activity.conversations.size - 1)
                    activity.postScrollUpdate()
                }
                return
            }
            1 -> {
                val suggestions = pending as List<String>
                if (activity.conversations.isNotEmpty()) {
                    activity.conversations.last().suggestions = suggestions
                    activity.adapter.notifyItemChanged(activity.conversations.size - 1)
                    activity.postScrollUpdate()
                }
                return
            }
            2 -> {
                // The flag is set and playback ducked before startNewTalk, and the frame step runs
                // only after startNewTalk has returned.
                activity.ignoreInterruption = true
                activity.audioHelper.duckPlayback()
                activity.startNewTalk(true)
                Thread(ActivityTask(activity, pending, 3)).start()
                return
            }
            else -> {
                val frames = pending as List<ByteArray>
                // The conversation is started before any packet is built, so every packet carries
                // currentTalkId as it stands after the start.
                activity.networkClient.startConversation(false, false)
                frames.forEach { frame ->
                    activity.audioQueue.offer(AudioPacket(frame, activity.currentTalkId))
                }
                // Frames captured while the conversation was starting are queued after the trigger frames.
                synchronized(activity.pendingQueue) {
                    // Copy, clear and the pttHeld change share one lock, so code that also locks
                    // pendingQueue cannot add a frame between the copy and the clear.
                    val held = activity.pendingQueue.toList()
                    if (held.isNotEmpty()) {
                        held.forEach { frame ->
                            activity.audioQueue.offer(AudioPacket(frame, activity.currentTalkId))
                        }
                    }
                    activity.pendingQueue.clear()
                    activity.pttHeld = true
                }
                // micSpeechListener is touched on the UI thread; when it is null the notification
                // is skipped.
                activity.runOnUiThread {
                    activity.micSpeechListener?.onMicroSpeechDetected()
                }
                return
            }
        }
    }
}
