/*
 * Runnable whose two public constructors differ only in argument order, and that order alone picks
 * mode 0 or 1, so swapping arguments changes behaviour.
 */
package app.actions

import com.example.chuanbao.MainActivity

// Mode 0 appends reasoning text for the current talk; mode 1 sends a chosen suggestion as a text chat.
class ReasoningUpdateTask private constructor(
    val mode: Int,
    val requestId: Int,
    val activity: MainActivity,
    val text: String,
) : Runnable {
    constructor(requestId: Int, activity: MainActivity, text: String) : this(0, requestId, activity, text)

    constructor(activity: MainActivity, text: String, requestId: Int) : this(1, requestId, activity, text)

    override fun run() {
        when (mode) {
            0 -> {
                // Text for any other talk id is dropped; with no conversations the talk is bound
                // first so the append has a target.
                if (requestId == activity.currentTalkId) {
                    if (activity.conversations.isEmpty()) {
                        activity.bindTalkId(requestId)
                    }
                    activity.reasoningTypewriter.append(text)
                }
            }
            else -> {
                // The conversation is started before the text is sent under requestId.
                activity.networkClient.startConversation(false)
                activity.networkClient.sendTextChat(text, requestId)
            }
        }
    }
}
