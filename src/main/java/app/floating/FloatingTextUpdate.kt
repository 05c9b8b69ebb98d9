/*
 * Shows chat text in the floating window, but only while ChatManager.isFloatingPttActive(). User
 * text extends the typewriter output by comparing it with service.lastText. A sentenceIndex of -1
 * replaces the content under the thinking status. Any other index is saved in pendingTasks and is
 * shown with the AI status only when it is due and not yet in syncedSet.
 */
package app.floating

import ai.joymind.chat.R
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.service.FloatingWindowService

class FloatingTextUpdate(
    val isUser: Boolean,
    val service: FloatingWindowService,
    val text: String,
    val sentenceIndex: Int
) : Runnable {
    override fun run() {
        if (!ChatManager.isFloatingPttActive()) {
            return
        } else if (isUser) {
            service.showStatus()
            service.mainHandler.removeCallbacksAndMessages(null)
            service.tvStatus.text = service.getString(R.string.thinking)
            // The prefix check is case-sensitive. With lastText "Hel", the text "Hello" appends
            // only "lo", while "Help" after "Hello" clears the view and retypes everything.
            if (text.startsWith(service.lastText, false)) {
                val suffix = text.substring(service.lastText.length)
                if (suffix.length > 0) {
                    service.typewriter.append(suffix)
                }
            } else {
                service.typewriter.clear()
                service.tvContent.text = ""
                service.typewriter.append(text)
            }
            // This is saved after either branch, so the next partial text is compared with what is
            // now on screen.
            service.lastText = text
        } else if (sentenceIndex == -1) {
            service.showStatus()
            service.tvStatus.text = service.getString(R.string.thinking)
            service.typewriter.clear()
            service.tvContent.text = ""
            service.typewriter.append(text)
        } else {
            service.pendingTasks[sentenceIndex] = text
            // Each sentence is shown once and never above playingSentenceIndex, but its text is
            // still saved.
            if (service.playingSentenceIndex < sentenceIndex || service.syncedSet.contains(sentenceIndex)) {
                return
            }
            service.syncedSet.add(sentenceIndex)
            service.showStatus()
            service.tvStatus.text = service.getString(R.string.floating_ai)
            service.typewriter.clear()
            service.tvContent.text = ""
            service.typewriter.append(text)
        }
    }
}
