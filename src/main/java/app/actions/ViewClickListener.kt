package app.actions

import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

/**
 * kind picks the action: 0 opens the drawer, and any other value does nothing. target must match
 * the type that kind expects, or the cast throws.
 */
class ViewClickListener(
    private val target: Any,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val drawer = target as DrawerLayout
                drawer.openDrawer(GravityCompat.END)
            }
        }
    }
}
