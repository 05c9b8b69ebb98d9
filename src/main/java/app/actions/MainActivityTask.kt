/*
 * Runnable that performs one MainActivity step (UI refresh, audio control, network call or
 * bookkeeping), chosen by the integer action given at construction. run() switches on that code.
 * Several branches create new instances with other codes and pass them to an animator, a delayed
 * post, runOnUiThread or a new Thread, so actions chain: 8 to 12, 15 to 16, 17 to 18 and 20 to 11.
 * Branches read and write fields shared on the activity, such as chatState, talkActive,
 * ignoreInterruption, pttHeld, pendingTalks and handledIds. Code 6 blocks in a loop until its
 * thread is interrupted, so it needs a thread of its own, while the codes that touch views must
 * run on the UI thread.
 */
package app.actions

import ai.joymind.chat.R

import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.UserGuideManager
import com.example.chuanbao.manager.UserManager

import java.util.Collections

import util.ToastHelper

// The Byte parameter only tells this constructor apart from the two-argument one.
class MainActivityTask(val activity: MainActivity, val action: Int, marker: Byte) : Runnable {
    /**
     * Runs only the branch for action; any code outside 0–21 falls through to the else branch and
     * hides the update progress bar.
     */
    override fun run() {
        // 按当前模式和状态刷新按钮与状态点
        fun MainActivityTask.setChatModeUI() {
            // Two layouts. With talkActive false, the talk button is shown and the chat button
            // shows the chat icon. With talkActive true, the talk button is gone and the chat
            // button shows the close icon. In both layouts txtSystem is cleared and the status dot
            // follows chatState: green for LISTENING, yellow for PROCESSING, blue for AI_PLAYING,
            // gray for IDLE.
            if (!activity.talkActive) {
                activity.btnTalk.visibility = View.VISIBLE
                activity.btnChat.setImageResource(R.drawable.ic_chat)
                activity.btnChat.setColorFilter(activity.resolveThemeColor(android.R.attr.textColorPrimary))

                // 更新状态点和文字
                if (activity.chatState == ConversationState.LISTENING) {
                    // Only LISTENING changes the talk button label; every other state shows the
                    // hold-to-talk label.
                    activity.btnTalk.text = activity.getString(R.string.listening)
                    activity.scrollHolder?.txtSystem?.text = ""
                    activity.scrollHolder?.statusDot?.updateState(ContextCompat.getColor(activity, R.color.status_green), true)
                } else {
                    activity.btnTalk.text = activity.getString(R.string.hold_to_talk)
                    when (activity.chatState) {
                        ConversationState.PROCESSING -> {
                            activity.scrollHolder?.txtSystem?.text = ""
                            activity.scrollHolder?.statusDot?.updateState(ContextCompat.getColor(activity, R.color.status_yellow), true)
                        }
                        ConversationState.AI_PLAYING -> {
                            activity.scrollHolder?.txtSystem?.text = ""
                            activity.scrollHolder?.statusDot?.updateState(ContextCompat.getColor(activity, R.color.status_blue), true)
                        }
                        ConversationState.IDLE -> {
                            activity.scrollHolder?.txtSystem?.text = ""
                            activity.scrollHolder?.statusDot?.updateState(Color.GRAY, false, false)
                        }
                        else -> {}
                    }
                }
            } else {
                // Talk mode hides the push button entirely, so the label text is not updated in
                // this branch.
                activity.btnTalk.visibility = View.GONE
                activity.btnChat.setImageResource(R.drawable.ic_close)
                activity.btnChat.setColorFilter(activity.resolveThemeColor(android.R.attr.textColorPrimary))

                when (activity.chatState) {
                    ConversationState.IDLE -> {
                        activity.scrollHolder?.txtSystem?.text = ""
                        activity.scrollHolder?.statusDot?.updateState(Color.GRAY, false, false)
                    }
                    ConversationState.LISTENING -> {
                        activity.scrollHolder?.txtSystem?.text = ""
                        activity.scrollHolder?.statusDot?.updateState(ContextCompat.getColor(activity, R.color.status_green), true)
                    }
                    ConversationState.PROCESSING -> {
                        activity.scrollHolder?.txtSystem?.text = ""
                        activity.scrollHolder?.statusDot?.updateState(ContextCompat.getColor(activity, R.color.status_yellow), true)
                    }
                    ConversationState.AI_PLAYING -> {
                        activity.scrollHolder?.txtSystem?.text = ""
                        activity.scrollHolder?.statusDot?.updateState(ContextCompat.getColor(activity, R.color.status_blue), true)
                    }
                }
            }
        }

        // Codes 2, 15, 16, 17 and 19 form the barge-in and turn flow. The ignoreInterruption flag
        // decides whether a state change is applied, held back or reverted.
        when (action) {
            0 -> {
                // Start the user guide
                val userId = UserManager.getUserId() ?: "guest"
                // Each step holds a lambda rather than a View, so the target view is looked up
                // only when the guide invokes it, not when the list is built.
                val steps = listOf(
                    UserGuideManager.GuideStep(
                        { MainActivityProvider(activity, 2)() as View? },
                        "切换对讲/聊天模式"
                    ),
                    UserGuideManager.GuideStep(
                        { MainActivityProvider(activity, 3)() as View? },
                        "长按说话 / 点击开始"
                    ),
                    UserGuideManager.GuideStep(
                        { MainActivityProvider(activity, 4)() as View? },
                        "配置大模型和音色"
                    )
                )
                (activity.userGuideManager as UserGuideManager).startGuide(
                    activity,
                    userId,
                    steps
                )
            }

            1 -> {
                // The toast is shown before connectNetwork(false) is called.
                ToastHelper.showToast(activity, activity.getString(R.string.toast_session_expired))
                activity.connectNetwork(false)
            }

            2 -> {
                // The branch does nothing unless a barge-in is pending. Clearing the flag first
                // means a repeat of action 2 becomes a no-op.
                if (activity.ignoreInterruption) {
                    activity.ignoreInterruption = false
                    activity.audioHelper.fadeOutAndStop { MainActivityProvider(activity, 1)() }

                    activity.stopTypewriters()

                    // If the user is still holding push-to-talk, the state returns to LISTENING;
                    // otherwise the turn has ended and the state becomes PROCESSING.
                    if (activity.pttHeld) {
                        activity.setResponseState(ConversationState.LISTENING)
                    } else {
                        activity.setResponseState(ConversationState.PROCESSING)
                    }
                }
            }

            3 -> {
                // Unlike action 4, action 3 also stops the typewriters before it clears the
                // pending responses.
                activity.stopTypewriters()

                activity.pendingTalks.clear()
                activity.handledIds.clear()
                activity.pendingIndex = -1
            }

            4 -> {
                activity.pendingTalks.clear()
                activity.handledIds.clear()
                activity.pendingIndex = -1
            }

            5 -> {
                // Only PROCESSING advances to AI_PLAYING. A late call in IDLE or LISTENING leaves
                // the state unchanged.
                if (activity.chatState == ConversationState.PROCESSING) {
                    activity.setResponseState(ConversationState.AI_PLAYING)
                }
            }

            6 -> {
                // AudioSendThread
                while (!Thread.interrupted()) {
                    try {
                        val chunk = activity.audioQueue.take()
                        // Chunks tagged with any talk id other than currentTalkId are taken off
                        // the queue and dropped without being sent. Sent frames are also kept in
                        // sentAudioFrames.
                        if (chunk.talkId == activity.currentTalkId) {
                            activity.networkClient.sendAudio(chunk.opusData)
                            activity.sentAudioFrames.add(chunk.opusData)
                        }
                    } catch (e: InterruptedException) {
                        break
                    } catch (e: Exception) {
                        // Errors other than interruption are logged, and the loop goes on with the
                        // next chunk.
                        Log.e("MainActivity", "AudioSendThread error", e)
                    }
                }
            }

            7 -> {
                // The visualizer is reset before it is shown (action 7) and after it is hidden
                // (action 9), so both paths leave it cleared.
                activity.micVisualizer.reset()
                activity.micVisualizer.visibility = View.VISIBLE
                activity.scrollHolder?.txtSystem?.text = activity.getString(R.string.listening)
            }

            8 -> {
                // The fade and shrink to half size starts after 200 ms and lasts 400 ms. The view
                // is hidden by action 12 about 600 ms after start().
                activity.modeSwitchTextView.animate()
                    .alpha(0f)
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .setDuration(400)
                    .setStartDelay(200)
                    .withEndAction(MainActivityTask(activity, 12, 0))
                    .start()
            }

            9 -> {
                activity.micVisualizer.visibility = View.GONE
                activity.micVisualizer.reset()
            }

            10 -> {
                activity.scrollHolder?.scrollView?.fullScroll(android.view.View.FOCUS_DOWN)
            }

            11 -> {
                setChatModeUI()
            }

            12 -> {
                activity.modeSwitchTextView.visibility = View.GONE
            }

            13 -> {
                ToastHelper.showToast(activity, "网络请求失败")
            }

            14 -> {
                // Simulate a press on the talk button with a synthetic touch event
                val downTime = SystemClock.uptimeMillis()
                // Only an ACTION_DOWN at (0,0) in the button's coordinates is dispatched. The
                // event comes from MotionEvent's pool, so it is recycled right after dispatch.
                val downEvent = MotionEvent.obtain(
                    downTime, downTime,
                    MotionEvent.ACTION_DOWN, 0f, 0f, 0
                )
                activity.btnTalk.dispatchTouchEvent(downEvent)
                downEvent.recycle()
            }

            15 -> {
                // In talk mode, the turn ends only while LISTENING or while a barge-in is pending.
                // In any other state this branch does nothing.
                if (activity.talkActive) {
                    if (activity.chatState == ConversationState.LISTENING || activity.ignoreInterruption) {
                        // During a pending barge-in the state is left as is, because action 2 or
                        // 16 will settle it.
                        if (!activity.ignoreInterruption) {
                            activity.setResponseState(ConversationState.PROCESSING)
                        }
                        activity.networkClient.stopConversation()
                        // pttHeld is written under the pendingQueue lock, so readers that also
                        // lock pendingQueue see the change together with the queue.
                        synchronized(activity.pendingQueue) {
                            activity.pttHeld = false
                        }
                        activity.lastStartTime = System.currentTimeMillis()

                        if (activity.ignoreInterruption) {
                            // If no 0x10 arrives within 3s, the speculative barge-in expires.
                            activity.btnTalk.postDelayed(MainActivityTask(activity, 16, 0), 3000)
                        }
                    }
                } else {
                    // In push-to-talk mode, recording stops before stopConversation is sent, and
                    // the state always becomes PROCESSING.
                    activity.stopRecording()
                    activity.networkClient.stopConversation()
                    activity.lastStartTime = System.currentTimeMillis()
                    activity.setResponseState(ConversationState.PROCESSING)
                }
            }

            16 -> {
                // Speculative barge-in expired
                if (activity.ignoreInterruption) {
                    Log.w("MainActivity", "speculative barge-in expired without 0x10")
                    activity.ignoreInterruption = false
                    activity.audioHelper.unduckPlayback()
                }
            }

            17 -> {
                activity.stopTypewriters()

                // Finalize AI text
                val currentText = activity.scrollHolder?.txtAi?.text?.toString() ?: ""
                // last() requires conversations to be non-empty; the finished AI text is saved
                // onto the newest entry.
                val lastConv = activity.conversations.last()
                lastConv.aiText = currentText

                // Append pending responses that were not shown yet, in key order
                val pendingKeys = Collections.list(activity.pendingTalks.keys())
                for (talkId in pendingKeys.sorted()) {
                    if (!activity.handledIds.contains(talkId)) {
                        val t = activity.pendingTalks[talkId]
                        // A key can lose its value between the snapshot and this get, so null
                        // values are skipped.
                        if (t != null) {
                            // The id is marked handled before appending, so a second pass will not
                            // show the same response twice.
                            activity.handledIds.add(talkId)
                            val paragraph = t + "\n\n"
                            activity.appendAiText(paragraph)
                        }
                    }
                }

                activity.postScrollUpdate()

                // The playback-finished report runs on a new thread instead of the calling thread.
                Thread(MainActivityTask(activity, 18, 0)).start()

                if (activity.talkActive) {
                    // If exitTalkId is set, the conversation is reset and exitTalkId goes back to
                    // -1. Otherwise the turn closes: barge-in cleared, playback unducked, state
                    // IDLE, VAD reset.
                    if (activity.exitTalkId != -1) {
                        activity.resetConversation()
                        activity.exitTalkId = -1
                    } else {
                        activity.ignoreInterruption = false
                        activity.audioHelper.unduckPlayback()
                        activity.setResponseState(ConversationState.IDLE)
                        // Reset VAD state for the next turn
                        activity.audioHelper.resetVadState()
                    }
                } else {
                    activity.stopRecording()
                    activity.setResponseState(ConversationState.IDLE)
                }
            }

            18 -> {
                // Report playback finished to the server
                activity.networkClient.sendPlaybackFinished()
            }

            19 -> {
                // A pending barge-in blocks the move to LISTENING.
                if (!activity.ignoreInterruption) {
                    activity.setResponseState(ConversationState.LISTENING)
                }
            }

            20 -> {
                // runOnUiThread runs action 11 immediately when already on the UI thread;
                // otherwise it posts it there.
                activity.runOnUiThread(MainActivityTask(activity, 11, 0))
            }

            21 -> {
                ToastHelper.showToast(activity, activity.getString(R.string.app_is_latest))
            }

            else -> {
                activity.updateProgressBar.visibility = View.GONE
            }
        }
    }

    // Always runs action 3; the Int argument is ignored.
    constructor(activity: MainActivity, ignored: Int) : this(activity, 3, 0)
}
