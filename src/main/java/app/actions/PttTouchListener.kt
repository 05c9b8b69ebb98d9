/*
 * Handles touches for three controls, chosen by kind, and all of them share the activity's single
 * tooltipWindow slot. For the talk button, a press starts a new push-to-talk turn: it clears
 * queued audio, stops the typewriters, starts a new talk, sets LISTENING and starts the
 * conversation and recording. A release ends the turn by hiding the visualizer, firing the
 * end-of-speech callback and dropping the tooltip. While talkActive is set, a press only restarts
 * the turn when bargeInPending is true, and a release does nothing. The two tooltip kinds show a
 * label while pressed.
 */
package app.actions

import ai.joymind.chat.R
import android.view.MotionEvent
import android.view.View
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.ui.TooltipWindow

/**
 * kind 0 handles the talk button, 1 the settings tooltip, 2 the mode-switch tooltip, and any other
 * kind does nothing.
 */
class PttTouchListener(val targetObj: Any, val kind: Int) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (kind) {
            0 -> {
                val activity = targetObj as MainActivity
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // In talkActive mode, a press without bargeInPending is still consumed but
                        // has no effect.
                        if (activity.talkActive) {
                            if (activity.bargeInPending) {
                                // This is the same reset-and-start sequence as the push-to-talk
                                // press below, without the visualizer and tooltip steps.
                                activity.audioHelper.clearQueue()
                                activity.stopTypewriters()
                                activity.startNewTalk(false)
                                activity.setResponseState(ConversationState.LISTENING)
                                activity.networkClient.startConversation(false)
                                activity.startRecording(false)
                            }
                        } else {
                            // TranscriptRunnable discards transcripts while this flag is set, so
                            // clearing it lets this turn's text reach the screen.
                            ChatManager.setFloatingPttActive(false)
                            activity.micVisualizer.reset()
                            activity.micVisualizer.visibility = View.VISIBLE
                            // The old tooltip is dismissed before the slot is overwritten, so only
                            // one stays on screen.
                            activity.tooltipWindow?.dismiss()
                            val tooltipWindow = TooltipWindow(activity)
                            activity.tooltipWindow = tooltipWindow
                            tooltipWindow.showAlign(
                                activity.btnTalk,
                                activity.getString(R.string.listening)
                            )
                            activity.audioHelper.clearQueue()
                            activity.stopTypewriters()
                            activity.startNewTalk(false)
                            activity.setResponseState(ConversationState.LISTENING)
                            activity.networkClient.startConversation(false)
                            activity.startRecording(false)
                        }
                        // Consuming the press is what makes Android deliver the rest of the
                        // gesture, including the release, to this listener.
                        return true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (!activity.talkActive) {
                            activity.micVisualizer.visibility = View.GONE
                            // Calls the audio helper's onVadEnd callback, if one is set, so
                            // releasing the button ends the spoken input.
                            activity.audioHelper.onVadEnd?.invoke()
                            activity.tooltipWindow?.dismiss()
                            activity.tooltipWindow = null
                        }
                        return true
                    }
                    else -> return false
                }
            }
            1 -> {
                val activity = targetObj as MainActivity
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // An existing tooltip, even one from another control, is replaced by the
                        // settings label.
                        activity.tooltipWindow?.dismiss()
                        val tooltipWindow = TooltipWindow(activity)
                        activity.tooltipWindow = tooltipWindow
                        tooltipWindow.showAlign(
                            view!!,
                            activity.getString(R.string.settings)
                        )
                        // Returning false leaves the touch unconsumed, so the view's own click
                        // handling still runs.
                        return false
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        activity.tooltipWindow?.dismiss()
                        activity.tooltipWindow = null
                        return false
                    }
                    else -> return false
                }
            }
            2 -> {
                val activity = targetObj as MainActivity
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        activity.tooltipWindow?.dismiss()
                        val tooltipWindow = TooltipWindow(activity)
                        activity.tooltipWindow = tooltipWindow
                        // The label names the mode a tap would switch to: push-to-talk while
                        // talkActive is set, realtime otherwise.
                        val text = if (activity.talkActive) {
                            activity.getString(R.string.switch_to_ptt)
                        } else {
                            activity.getString(R.string.switch_to_realtime)
                        }
                        activity.tooltipWindow?.showAlign(view!!, text)
                        return false
                    }

                    // The tooltip is cleared on cancel as well as on release, so an interrupted
                    // gesture does not leave it showing.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        activity.tooltipWindow?.dismiss()
                        activity.tooltipWindow = null
                        return false
                    }
                    else -> return false
                }
            }
            else -> return false
        }
    }
}
