package app.actions

import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import textfield.ActionHolder
import textfield.InputHolder
import textfield.PasswordFieldHolder

/**
 * kind picks the action: 0 opens the drawer, 1 clears the input, 2 forwards to the ActionHolder,
 * and any other value toggles password visibility. target must match the type that kind expects,
 * or the cast throws.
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
            1 -> {
                val holder = target as InputHolder
                holder.editText?.let {
                    it.text?.clear()
                    holder.refreshState()
                }
            }
            2 -> (target as ActionHolder).handleClick()
            else -> {
                val holder = target as PasswordFieldHolder
                holder.editText?.let { field ->
                    val cursor = field.selectionEnd
                    if (field.transformationMethod is PasswordTransformationMethod) {
                        field.transformationMethod = null
                    } else {
                        field.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (cursor >= 0) field.setSelection(cursor)
                    holder.refreshState()
                }
            }
        }
    }
}
