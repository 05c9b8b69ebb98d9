/*
 * For action 0, sends btnTalk a synthetic touch at 0,0: a cancel when flag is true, otherwise an
 * up. Any other action sets the LISTENING state, but only when flag is false.
 */
package app.actions

import android.os.SystemClock
import android.view.MotionEvent
import com.example.chuanbao.MainActivity

class TalkButtonRunnable(
    val flag: Boolean,
    val activity: MainActivity,
    val action: Int
) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                // Synthesizes a release (or cancel) of the talk button
                val time = SystemClock.uptimeMillis()
                // Down time and event time are the same moment, and meta state is 0.
                val event = MotionEvent.obtain(
                    time, time, if (flag) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP, 0f, 0f, 0
                )
                activity.btnTalk.dispatchTouchEvent(event)
                // The event is returned to the pool once dispatch has finished with it.
                event.recycle()
            }

            else -> {
                if (!flag) {
                    activity.setResponseState(ConversationState.LISTENING)
                }
            }
        }
    }
}
