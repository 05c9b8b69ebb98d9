/*
 * Types text into an optional TextView one character per delayMillis on the main looper. append
 * queues text and, when idle, posts tickRunnable, which drains buffer. clear drops any queued text
 * and stops the loop.
 */
package app.typewriter

import android.os.Handler
import android.os.Looper
import android.widget.TextView

/**
 * 高级打字机效果类
 * 支持逐字输出、自定义速度、实时回调
 */
class Typewriter(
    var view: TextView?,
    val delayMillis: Long = 50L,
    val onChar: ((String) -> Unit)? = null
) {

    val buffer = StringBuilder()
    val handler = Handler(Looper.getMainLooper())
    var running = false

    /** 每输出一个字符后调用的回调 */
    var afterChar: (() -> Unit)? = null

    val tickRunnable = TypewriterTask(this, 0)

    /** 清空缓冲并停止输出 */
    fun clear() {
        buffer.setLength(0)
        handler.removeCallbacks(tickRunnable)
        running = false
    }

    /** 追加文本到打字队列 */
    fun append(text: String) {
        buffer.append(text)
        // Only one tick loop may exist. Posting again while running would start a second chain and
        // type characters twice as fast.
        if (!running) {
            running = true
            handler.post(tickRunnable)
        }
    }

    /** 停止输出（同 clear） */
    fun stop() = clear()

    /** 清空控件后从头逐字输出 text */
    fun startAnimation(text: String) {
        clear()
        view?.text = ""
        append(text)
    }
}
