package actions

import ai.joymind.chat.R
import android.app.AlertDialog
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.actions.ClearMemoryClickListener
import com.example.chuanbao.MainActivity

/**
 * The drawer footer's logout row (kind 0, the only one). It closes the drawer and asks for
 * confirmation; confirming runs ClearMemoryClickListener kind 0, which signs out and returns to
 * the login screen.
 */
class LogoutClickListener(
    private val activity: MainActivity,
    private val drawer: DrawerLayout,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        drawer.closeDrawer(GravityCompat.END)
        AlertDialog.Builder(activity)
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton(activity.getString(R.string.confirm), ClearMemoryClickListener(activity, 0))
            .setNegativeButton(activity.getString(R.string.cancel), null)
            .show()
    }
}
