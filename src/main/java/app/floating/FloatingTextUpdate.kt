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
        val floatingService = this.service
        // Nothing is shown or stored while floating PTT is inactive.
        if (!ChatManager.isFloatingPttActive()) {
            return
        } else if (this.isReplace) {
            floatingService.showStatus()
            // A null token clears every pending callback and message on this handler.
            floatingService.mainHandler.removeCallbacksAndMessages(null)
            floatingService.tvStatus.text = floatingService.getString(R.string.thinking)
            // Extended text types only the new tail: lastText "Hel", text "Hello" appends "lo".
            // Any other change restarts the view.
            if (this.text.startsWith(floatingService.lastText, false)) {
                val suffix = this.text.substring(floatingService.lastText.length)
                if (suffix.length > 0) {
                    floatingService.typewriter.append(suffix)
                }
            } else {
                floatingService.typewriter.clear()
                floatingService.tvContent.text = ""
                floatingService.typewriter.append(this.text)
            }
            floatingService.lastText = this.text
        } else if (this.requestId == -1) {
            floatingService.showStatus()
            floatingService.tvStatus.text = floatingService.getString(R.string.thinking)
            floatingService.typewriter.clear()
            floatingService.tvContent.text = ""
            floatingService.typewriter.append(this.text)
        } else {
            floatingService.pendingTasks[this.requestId] = this.text
            // Each requestId is shown once and never above pendingMode, but its text is still
            // saved.
            if (floatingService.pendingMode < this.requestId || floatingService.syncedSet.contains(this.requestId)) {
                return
            }
            floatingService.syncedSet.add(this.requestId)
            floatingService.showStatus()
            floatingService.tvStatus.text = floatingService.getString(R.string.floating_ai)
            floatingService.typewriter.clear()
            floatingService.tvContent.text = ""
            floatingService.typewriter.append(this.text)
        }
    }
}
