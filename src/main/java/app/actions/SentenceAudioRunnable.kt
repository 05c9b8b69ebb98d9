package app.actions

import android.util.Log
import com.example.chuanbao.MainActivity
import java.util.Collections

/**
 * talkId is the talk id the sentence started under, and sentenceIndex is the index of the sentence
 * now starting.
 */
class SentenceAudioRunnable(
    val talkId: Int,
    val activity: MainActivity,
    val sentenceIndex: Int
) : Runnable {

    override fun run() {
        val pending = activity.pendingTalks
        val handledIds = activity.handledIds
        val currentTalkId = activity.currentTalkId

        // Events from an earlier talk are ignored, so their text never lands in the current item.
        if (talkId != currentTalkId) {
            Log.w("MainActivity", "[sentenceListener] Ignoring ghost audio event: talkId=$talkId != active=${activity.currentTalkId}")
            return
        }

        activity.pendingIndex = sentenceIndex

        // Ascending order keeps appended sentences in index order, however pending returns its
        // keys.
        val sortedPendingKeys = Collections.list(pending.keys()).sorted()

        // Reveal every not yet shown sentence up to the one now playing
        for (pendingId in sortedPendingKeys) {
            // handledIds keeps a sentence from being appended twice. With 0 shown and pending 0,
            // 1, 2, sentenceIndex 2 appends 1 and then 2.
            if (pendingId > sentenceIndex || handledIds.contains(pendingId)) continue

            val audioText = pending[pendingId]
            if (audioText != null) {
                activity.appendLog("音频触发: $audioText")
                handledIds.add(pendingId)
                val segmentText = audioText + "\n\n"
                activity.appendAiText(segmentText)
            }
        }
    }
}
