/*
 * Applies one transcript update to the conversation screen and drops it when floating push-to-talk
 * is active or talkId is no longer the current talk. User text is typed out incrementally when it
 * extends the last text shown; otherwise it replaces that text. AI text is appended at once when
 * sentenceIndex is -1. Otherwise it is stored in pendingTalks under its index and shown
 * immediately only if that index is the one being awaited.
 */
package app.actions

import ai.joymind.chat.R
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager

class TranscriptRunnable(
    val talkId: Int,
    val activity: MainActivity,
    val isUser: Boolean,
    val text: String,
    val sentenceIndex: Int
) : Runnable {
    override fun run() {
        val conversations = activity.conversations
        if (!ChatManager.isFloatingPttActive() && talkId == activity.currentTalkId) {
            val roleName = if (isUser) "USER" else "AI"
            activity.appendLog("$roleName: $text")
            // last() below throws on an empty list, so bindTalkId is called first in that case.
            if (conversations.isEmpty()) {
                activity.bindTalkId(talkId)
            }
            val currentConv = conversations.last()
            if (isUser) {
                // If the last text was hel, hello types only lo; help does not extend it, so the
                // typewriter is cleared and help is set in full.
                if (text.startsWith(activity.lastUserText, false)) {
                    val diff = text.substring(activity.lastUserText.length)
                    if (diff.isNotEmpty()) {
                        activity.userTypewriter.append(diff)
                    }
                } else {
                    activity.userTypewriter.clear()
                    currentConv.userText = text
                    activity.scrollHolder?.txtUser?.text = text
                }
                activity.lastUserText = text
            } else {
                if (sentenceIndex == -1) {
                    activity.appendAiText(text)
                } else {
                    // Every indexed sentence is stored here, even when it is not displayed yet.
                    activity.pendingTalks.put(sentenceIndex, text)
                    if (activity.scrollHolder != null) {
                        // The speaking status is set only while a holder is bound.
                        currentConv.systemText = activity.getString(R.string.speaking)
                    }
                    activity.appendLog("字幕触发: $text")
                    // Only the awaited index is shown now and recorded in handledIds, with a blank
                    // line after it to separate sentences.
                    if (activity.pendingIndex == sentenceIndex) {
                        val role = if (isUser) "USER --- " else "立刻显示"
                        activity.appendLog("$role: $text")
                        activity.handledIds.add(sentenceIndex)
                        activity.appendAiText(text + "\n\n")
                    }
                }
            }
        }
    }
}
