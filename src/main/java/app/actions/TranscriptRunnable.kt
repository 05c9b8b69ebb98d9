package app.actions

import ai.joymind.chat.R
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager

class TranscriptRunnable(
    val expectedIndex: Int,
    val activity: MainActivity,
    val isUser: Boolean,
    val text: String,
    val index: Int
) : Runnable {
    override fun run() {
        val conversations = activity.conversations
        // Transcripts for an older talk, or any arriving while floating PTT is active, are
        // dropped.
        if (!ChatManager.isFloatingPttActive() && expectedIndex == activity.currentTalkId) {
            val roleName = if (isUser) "USER" else "AI"
            activity.appendLog("$roleName: $text")
            if (conversations.isEmpty()) {
                activity.bindTalkId(expectedIndex)
            }
            val currentConv = conversations.last()
            if (isUser) {
                // A user transcript that extends the previous one types only the new suffix. For
                // example, "Hel" followed by "Hello" types "lo". Anything else replaces the text
                // outright.
                if (text.startsWith(activity.lastAiText, false)) {
                    val diff = text.substring(activity.lastAiText.length)
                    if (diff.isNotEmpty()) {
                        activity.userTypewriter.append(diff)
                    }
                } else {
                    activity.userTypewriter.clear()
                    currentConv.userText = text
                    activity.scrollHolder?.txtUser?.text = text
                }
                activity.lastAiText = text
            } else {
                // An index of -1 appends streamed AI text at once. Other indices are stored in
                // pendingTalks and shown, followed by a blank line, only when they equal
                // pendingIndex.
                if (index == -1) {
                    activity.appendAiText(text)
                } else {
                    activity.pendingTalks.put(index, text)
                    if (activity.scrollHolder != null) {
                        currentConv.systemText = activity.getString(R.string.speaking)
                    }
                    activity.appendLog("字幕触发: $text")
                    if (activity.pendingIndex == index) {
                        val role = if (isUser) "USER --- " else "立刻显示"
                        activity.appendLog("$role: $text")
                        activity.handledIds.add(index)
                        activity.appendAiText(text + "\n\n")
                    }
                }
            }
        }
    }
}
