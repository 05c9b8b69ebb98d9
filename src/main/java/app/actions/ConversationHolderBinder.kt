package app.actions

import com.example.chuanbao.MainActivity
import com.example.chuanbao.ui.ConversationAdapter

/**
 * Points the three typewriters at the newly bound holder's text views, so streamed text is written
 * into that row.
 */
class ConversationHolderBinder(val activity: MainActivity) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val holder = p1 as ConversationAdapter.ConversationViewHolder
        val activity = this.activity
        activity.scrollHolder = holder
        activity.aiTypewriter.view = holder.txtAi
        activity.userTypewriter.view = holder.txtUser
        activity.reasoningTypewriter.view = holder.txtReasoning
        activity.aiTypewriter.onFinished = RefreshAction(activity)
        activity.userTypewriter.onFinished = ChatScreenRefresher(activity)
        activity.reasoningTypewriter.onFinished = {
            val ac = this.activity
            ac.scrollToEnd()
        }
        if (activity.scrollHolder == holder) {
            activity.runOnUiThread(ActivityTask(activity, 20, 0.toByte()))
        }
        // Returns Unit to satisfy the (Any?) -> Any? signature.
        return Unit
    }
}
