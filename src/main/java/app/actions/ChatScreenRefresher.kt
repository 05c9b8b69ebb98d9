/*
 * Callable that, when invoked, asks the activity to post a scroll update.
 */
package app.actions

import com.example.chuanbao.MainActivity

class ChatScreenRefresher(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.postScrollUpdate()
    }
}
