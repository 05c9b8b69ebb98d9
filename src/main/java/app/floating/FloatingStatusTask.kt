/*
 * Drives the floating status view through a chain of steps chosen by mode. Mode 0 shows each
 * pending task not yet synced, and mode 2 shows a reconnecting notice. Both then schedule mode 1
 * two seconds later on the service's main handler. Mode 1 fades the view out and ends in mode 3,
 * which hides it. Each step posts a new task instead of reusing this one.
 */
package app.floating

import ai.joymind.chat.R
import android.view.View
import com.example.chuanbao.service.FloatingWindowService

class FloatingStatusTask(
    val service: FloatingWindowService,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val syncedSet = service.syncedSet
                val pendingTasks = service.pendingTasks
                val keys = pendingTasks.keys().toList()
                // Keys are copied and sorted, so unsynced ids are handled in ascending order: with
                // 5 and 3 pending, 3 is cleared in first and 5 last.
                for (taskId in keys.sorted()) {
                    if (!syncedSet.contains(taskId)) {
                        val textContent = pendingTasks.get(taskId)
                        if (textContent != null) {
                            // Marking the id before showing it keeps later runs of this task, and
                            // FloatingUpdateTask, from showing the same text again.
                            syncedSet.add(taskId)
                            service.showStatus()
                            service.tvStatus.text = service.getString(R.string.floating_ai)
                            service.typewriter.clear()
                            service.tvContent.text = ""
                            service.typewriter.append(textContent)
                        }
                    }
                }
                // The fade is queued even when nothing new was shown, so every mode-0 run ends
                // with the view hidden two seconds later.
                service.mainHandler.postDelayed(FloatingStatusTask(service, 1), 2000L)
                return
            }
            1 -> {
                // withEndAction starts mode 3 once the fade ends, leaving the view's alpha at 0.
                service.statusView.animate()
                    .alpha(0f)
                    .setDuration(service.animDuration)
                    .withEndAction(FloatingStatusTask(
                        service,
                        3
                    )).start()
                return
            }
            2 -> {
                service.showStatus()
                service.tvStatus.text = service.getString(R.string.floating_reconnecting)
                service.tvContent.text = ""
                service.mainHandler.postDelayed(FloatingStatusTask(service, 1), 2000L)
                return
            }
            else -> {
                // Clearing the content means the next show starts from empty text.
                service.statusView.visibility = View.GONE
                service.tvContent.text = ""
                return
            }
        }
    }
}
