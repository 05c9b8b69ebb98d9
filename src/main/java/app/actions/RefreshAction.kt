package app.actions

import com.example.chuanbao.MainActivity

class RefreshAction(
    val activity: MainActivity
) : () -> Unit {

    /**
     * Each call delegates to postScrollUpdate on the activity.
     */
    override fun invoke() {
        activity.postScrollUpdate()
    }
}
