/*
 * One callback type whose action picks what p1 must be: a list, bytes, a number or a string. A
 * mismatched type fails the cast. It fills first-row suggestions, routes text-to-speech audio,
 * posts mic volume, starts a talk from a chosen suggestion, and appends streamed text to the last
 * conversation. Any other action parses an update-check response. Work that touches views is
 * posted with runOnUiThread or done through adapter notifications. The suggestion path hands
 * reasoning to a new thread.
 */
package app.actions

import android.util.Log
import androidx.core.content.res.MicVolumeRunnable
import com.example.chuanbao.MainActivity
import org.json.JSONObject

class MainCallback(val activity: MainActivity, val action: Int) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        when (action) {
            0 -> {
                // A null list is replaced by three default suggestions.
                val generated = p1 as List<String>?
                val rawSuggestions = generated ?: listOf(
                    "明天天气如何？",
                    "全球AI行业有什么新动态？",
                    "最近有什么好玩的事？"
                )
                // Only the first conversation gets the suggestions. With no conversations they are
                // dropped.
                if (activity.conversations.isNotEmpty()) {
                    val firstItem = activity.conversations[0]
                    firstItem.suggestions = rawSuggestions
                    activity.adapter.notifyItemChanged(0)
                }
            }

            1 -> {
                // When no talk is active, the bytes are queued with the network client's talk id.
                // When a talk is active and a barge-in is pending, they are queued or buffered.
                // When a talk is active and no barge-in is pending, they are discarded.
                val ttsBytes = p1 as ByteArray
                if (!activity.talkActive) {
                    val talkId = activity.networkClient.getCurrentTalkId()
                    activity.audioQueue.offer(AudioPacket(ttsBytes, talkId))
                } else if (activity.bargeInPending) {
                    // The lock covers the size check, the eviction and the insert together, so the
                    // buffer cannot grow past maxPendingAudio between them.
                    synchronized(activity.pendingQueue) {
                        if (activity.pttHeld) {
                            activity.audioQueue.offer(AudioPacket(ttsBytes, activity.currentTalkId))
                        } else {
                            // Keep only the most recent packets while waiting
                            val maxPending = activity.maxPendingAudio
                            // With maxPendingAudio 3 and three packets buffered, the oldest is
                            // removed and the new one appended, leaving three.
                            if (activity.pendingQueue.size >= maxPending) {
                                activity.pendingQueue.pollFirst()
                            }
                            activity.pendingQueue.offerLast(ttsBytes)
                        }
                    }
                }
            }

            2 -> {
                // Any Number is accepted, and toInt truncates, so 4.7 becomes 4.
                val volume = (p1 as Number).toInt()
                activity.runOnUiThread(MicVolumeRunnable(activity, volume, 1))
            }

            3 -> {
                val suggestion = p1 as String
                val state = activity.chatState
                // The current playback and conversation are stopped only in these three states. In
                // any other state the new talk starts directly.
                if (state == ConversationState.AI_PLAYING ||
                    state == ConversationState.PROCESSING ||
                    state == ConversationState.LISTENING
                ) {
                    activity.audioHelper.stopPlayer()
                    activity.audioHelper.clearQueue()
                    activity.networkClient.stopConversation()
                }
                // The steps below write to the last conversation entry, not to a fixed index.
                activity.startNewTalk(false)
                if (activity.conversations.isNotEmpty()) {
                    activity.conversations.last().userText = suggestion
                    activity.adapter.notifyItemChanged(activity.conversations.size - 1)
                }
                activity.lastUserText = suggestion
                activity.postScrollUpdate()
                // Suggestions on the last entry are cleared once one has been used.
                if (activity.conversations.size >= 1) {
                    activity.conversations.last().suggestions = null
                    activity.adapter.notifyItemChanged(activity.conversations.size - 1)
                }
                activity.setResponseState(ConversationState.PROCESSING)
                // The reasoning thread gets the currentTalkId read after startNewTalk, so it is
                // tied to the new talk.
                Thread(
                    ReasoningUpdateTask(activity, suggestion, activity.currentTalkId)
                ).start()
            }

            4 -> {
                val char = p1 as String
                val currentConversation = activity.conversations.lastOrNull()
                // This branch does not notify the adapter, and with no conversations the chunk is
                // ignored.
                currentConversation?.aiText += char
            }

            5 -> {
                val char = p1 as String
                val currentConversation = activity.conversations.lastOrNull()
                currentConversation?.userText += char
            }

            6 -> {
                val char = p1 as String
                val currentConversation = activity.conversations.lastOrNull()
                currentConversation?.reasoningText += char
            }

            else -> {
                // Update check response
                val responseJson = p1 as String?
                var versionString = ""
                var updateUrl = ""
                var descString = ""
                var isForceUpdate = false
                var wasHandled = false
                // A null response skips parsing and falls through to the not-handled task below.
                if (responseJson != null) {
                    try {
                        val responseObj = JSONObject(responseJson)
                        versionString = responseObj.optString("version", "")
                        updateUrl = responseObj.optString("url", "")
                        descString = responseObj.optString("desc", "")
                        // An empty desc falls back to the description key, and then to a default
                        // text.
                        if (descString.isEmpty()) descString = responseObj.optString(
                            "description", "发现新版本，请更新"
                        )
                        isForceUpdate = responseObj.optBoolean("force", false)
                        // The prompt is considered only when both version and url are non-empty.
                        if (versionString.length > 0 && updateUrl.length > 0) {
                            var localVersionName: String?
                            try {
                                // If the package info lookup throws, the local version is taken as
                                // 1.0.
                                val pkgInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                                localVersionName = pkgInfo.versionName
                            } catch (e: Exception) {
                                localVersionName = "1.0"
                            }

                            // Only a positive compareVersions result marks the response as handled
                            // and shows the prompt on the UI thread.
                            if (MainActivity.compareVersions(versionString, localVersionName!!) > 0) {
                                wasHandled = true
                                activity.runOnUiThread(
                                    UpdatePromptRunnable(activity, versionString, descString, updateUrl, isForceUpdate)
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Manual update parse error", e)
                    }
                }
                // Every path that shows no prompt ends here: null input, a parse error, missing
                // fields or a version that is not newer.
                if (!wasHandled) {
                    activity.runOnUiThread(MainActivityTask(activity, 21, 0.toByte()))
                }
            }
        }
    }
}
