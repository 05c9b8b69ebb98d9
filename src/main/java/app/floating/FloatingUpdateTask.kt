package app.floating

import ai.joymind.chat.R
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.service.FloatingWindowService

/**
 * In mode 0 value is a task id whose text is shown while floating PTT is active. In any other mode
 * it is passed on as a volume level.
 */
class FloatingUpdateTask(
    val service: FloatingWindowService,
    val value: Int,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val syncedSet = service.syncedSet
                if (ChatManager.isFloatingPttActive()) {
                    // playingSentenceIndex is set even when that task's text isn't available yet.
                    service.playingSentenceIndex = value
                    val textContent = service.pendingTasks.get(value)
                    // syncedSet makes each task's text show once. It is cleared on the next PTT
                    // press.
                    if (textContent != null && !syncedSet.contains(value)) {
                        syncedSet.add(value)
                        service.showStatus()
                        service.tvStatus.text = service.getString(R.string.floating_ai)
                        service.typewriter.clear()
                        service.tvContent.text = ""
                        service.typewriter.append(textContent)
                    }
                }
                return
            }
            else -> {
                service.micVisualizerView?.updateVolume(value.toFloat())
                return
            }
        }
    }
}
