/*
 * Forwards a sentence start to the floating listener if one exists. It then posts
 * SentenceAudioRunnable to the UI thread, which ignores events whose talk id is no longer current.
 */
package app.actions

import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager

class SentenceStartAction(
    val activity: MainActivity
) : (Int, Int) -> Unit {

    override fun invoke(sentenceIndex: Int, talkIdAtStart: Int) {
        ChatManager.getFloatingListener()?.onFloatingSentenceStart(sentenceIndex, talkIdAtStart)
        activity.runOnUiThread(
            SentenceAudioRunnable(talkIdAtStart, activity, sentenceIndex)
        )
    }
}
