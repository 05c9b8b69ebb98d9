package util

import android.content.Context
import android.widget.Toast

/**
 * The app's one short-toast helper. show and showToast are the two names its callers use for the
 * same thing.
 */
object ToastHelper {
    fun show(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(context: Context, message: String) = show(context, message)
}
