/*
 * Receives a conversation view holder and makes it the activity's current scroll target. It points
 * the AI, user and reasoning typewriters at the holder's matching text views, each with its own
 * per-character callback.
 */
package app.actions

import com.example.chuanbao.MainActivity
import com.example.chuanbao.ui.ConversationAdapter

class ConversationHolderBinder(val activity: MainActivity) : (ConversationAdapter.ConversationViewHolder) -> Unit {
    override fun invoke(holder: ConversationAdapter.ConversationViewHolder) {
        activity.scrollHolder = holder
        activity.aiTypewriter.view = holder.txtAi
        activity.userTypewriter.view = holder.txtUser
        activity.reasoningTypewriter.view = holder.txtReasoning
        activity.aiTypewriter.afterChar = RefreshAction(activity)
        activity.userTypewriter.afterChar = ChatScreenRefresher(activity)
        // Reasoning text only asks the activity to refresh the scroll position after each
        // character.
        activity.reasoningTypewriter.afterChar = {
            activity.postScrollUpdate()
        }
        if (activity.scrollHolder == holder) {
            activity.runOnUiThread(MainActivityTask(activity, 20, 0))
        }
    }
}
