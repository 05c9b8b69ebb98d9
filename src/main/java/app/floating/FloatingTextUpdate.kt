package app.floating

import ai.joymind.chat.R
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.service.FloatingWindowService

class FloatingTextUpdate(
    val isReplace: Boolean,
    val service: FloatingWindowService,
    val text: String,
    val requestId: Int
) : Runnable {
    override fun run() {
        // Nothing is shown or stored while floating PTT is inactive.
        if (!ChatManager.isFloatingPttActive()) {
            return
        } else if (isReplace) {
            service.showStatus()
            // A null token clears every pending callback and message on this handler.
            service.mainHandler.removeCallbacksAndMessages(null)
            service.tvStatus.text = service.getString(R.string.thinking)
            // Extended text types only the new tail: lastText "Hel", text "Hello" appends "lo".
            // Any other change restarts the view.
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
            service.lastText = text
        } else if (requestId == -1) {
            service.showStatus()
            service.tvStatus.text = service.getString(R.string.thinking)
            service.typewriter.clear()
            service.tvContent.text = ""
            service.typewriter.append(text)
        } else {
            service.pendingTasks[requestId] = text
            // Each requestId is shown once and never above pendingMode, but its text is still
            // saved.
            if (service.pendingMode < requestId || service.syncedSet.contains(requestId)) {
                return
            }
            service.syncedSet.add(requestId)
            service.showStatus()
            service.tvStatus.text = service.getString(R.string.floating_ai)
            service.typewriter.clear()
            service.tvContent.text = ""
            service.typewriter.append(text)
        }
    }
}
