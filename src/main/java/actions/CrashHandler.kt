package actions

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.browser.trusted.DispatchRunnable
import com.example.chuanbao.MainActivity

/**
 * The process-wide uncaught-exception handler that MainActivity installs. The crash dialog with the
 * stack trace (DispatchRunnable kind 5) is built on the main thread, whichever thread crashed.
 */
class CrashHandler(
    private val activity: MainActivity
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.e("CrashHandler", "Uncaught exception in ${t.name}", e)
        Handler(Looper.getMainLooper()).post(DispatchRunnable(activity, e, 5))
    }
}
