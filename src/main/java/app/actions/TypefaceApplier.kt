/*
 * Runnable posted to apply a typeface to a view tree later; the two-argument constructor routes to
 * applyTypeface, the three-argument one to BaseActivity.applyTypefaceToTree.
 */
package app.actions

import android.graphics.Typeface
import android.view.View
import com.example.chuanbao.BaseActivity

class TypefaceApplier private constructor(
    private val kind: Int,
    private val view: View,
    private val typeface: Typeface
) : Runnable {
    constructor(view: View, typeface: Typeface) : this(
        kind = 1,
        view = view,
        typeface = typeface
    )

    constructor(activity: BaseActivity, view: View, typeface: Typeface) : this(
        kind = 0,
        view = view,
        typeface = typeface
    )

    override fun run() {
        // kind is fixed by which public constructor ran: 1 for the view-only one, 0 for the
        // activity one.
        when (kind) {
            0 -> BaseActivity.applyTypefaceToTree(view, typeface)
            else -> applyTypeface(view, typeface)
        }
    }
}
