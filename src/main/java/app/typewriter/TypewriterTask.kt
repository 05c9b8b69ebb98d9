/*
 * A Runnable whose behaviour depends on kind. Kind 0 treats target as a Typewriter, types one
 * buffered character per run and reposts itself. Any other kind treats target as a View and
 * requests the soft keyboard for it.
 */
package app.typewriter

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class TypewriterTask(
    val target: Any,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val typewriter = target as Typewriter
                val buffer = typewriter.buffer
                if (buffer.isNotEmpty()) {
                    val first = buffer[0]
                    // Taking from the front keeps append order: with buffer "ab", "a" shows now
                    // and "b" appears after delayMillis.
                    buffer.deleteCharAt(0)
                    val char = first.toString()
                    typewriter.view?.append(char)
                    typewriter.onChar?.invoke(char)
                    typewriter.afterChar?.invoke()
                    typewriter.handler.postDelayed(this, typewriter.delayMillis)
                } else {
                    // Clearing running lets the next append start a new loop.
                    typewriter.running = false
                }
            }
            else -> {
                // Any other kind shows the keyboard.
                val view = target as View
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
