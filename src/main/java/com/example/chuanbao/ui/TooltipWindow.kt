package com.example.chuanbao.ui

import app.actions.applyFontFromPrefs
import ai.joymind.chat.R
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.example.chuanbao.BaseActivity

/**
 * Popup that shows text above or below an anchor and never takes focus or touches, so the screen
 * under it keeps working.
 */
class TooltipWindow(private val context: Context) : PopupWindow(context) {
    
    private val tooltipText: TextView

    init {
        val view = android.view.LayoutInflater.from(context).inflate(R.layout.layout_tooltip, null)
        tooltipText = view.findViewById(R.id.tooltipText)
        applyFontFromPrefs(context, view)

        contentView = view
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = false
        isFocusable = false // Important: prevent focus stealing
        isTouchable = false // Important: prevent touch interception so clicks pass through
        
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    fun showAlign(anchor: View, text: String) {
        // showAtLocation needs the anchor's window token, so nothing is shown for a detached
        // anchor.
        if (!anchor.isAttachedToWindow) return

        tooltipText.text = text
        
        val tooltipArrowTop = contentView.findViewById<View>(R.id.arrowTop)
        val tooltipArrowBottom = contentView.findViewById<View>(R.id.arrowBottom)
        // Both arrows are hidden before the first measure, so tipWidth and tipHeight exclude the
        // arrow.
        tooltipArrowTop.visibility = View.GONE
        tooltipArrowBottom.visibility = View.GONE
        
        // Measure the content view to get its actual size.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // UNSPECIFIED measure specs give the content's natural size.
        val tipWidth = contentView.measuredWidth
        val tipHeight = contentView.measuredHeight

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val screenX = location[0]
        val screenY = location[1]
        val anchorWidth = anchor.width
        val anchorHeight = anchor.height

        var arrow: View
        var x: Int
        
        // Top position if the tooltip were placed above the anchor
        var yPos = screenY - tipHeight - 10
        // Centres the tooltip over the anchor, e.g. anchor at x 200, width 100, tooltip width 80
        // gives x = 200 + 50 - 40 = 210.
        x = screenX + (anchorWidth / 2) - (tipWidth / 2)

        // Condition: more than 100px of space above the anchor
        if (yPos > 100) { 
            // Show ABOVE the anchor with the arrow at the bottom
            arrow = tooltipArrowBottom
            arrow.visibility = View.VISIBLE
            // Re-measure content view after making arrow visible
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            // Uses the height with the arrow shown, so the tooltip's bottom edge sits on the
            // anchor's top edge and the 10 px gap is no longer used.
            yPos = screenY - contentView.measuredHeight // Recalculate yPos based on new height
        } else {
            // Show BELOW the anchor with the arrow at the top
            arrow = tooltipArrowTop
            arrow.visibility = View.VISIBLE
            // Re-measure content view after making arrow visible
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            // Below the anchor the top edge touches the anchor's bottom, so the height doesn't
            // matter.
            yPos = screenY + anchorHeight // Place right under the anchor
        }

        // Boundary checks for screen width
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels

        // 10 px margins on both sides. The right clamp runs last, so it wins when the tooltip is
        // wider than the screen.
        if (x < 10) x = 10 // Keep some margin from left edge
        if (x + tipWidth > screenWidth - 10) {
            x = screenWidth - tipWidth - 10 // Keep some margin from right edge
        }

        // Calculate how much to offset the arrow horizontally to keep it roughly under the anchor
        val arrowTranslationX = (screenX + (anchorWidth / 2)) - (x + (contentView.measuredWidth / 2))
        // Moves the arrow back by however far the clamp moved the tooltip, e.g. x clamped from 5
        // to 10 gives -5.
        arrow.translationX = arrowTranslationX.toFloat()

        // Show the PopupWindow, explicitly set animation style here
        animationStyle = android.R.style.Animation_Dialog
        // With NO_GRAVITY, x and yPos are taken as screen coordinates.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, yPos)
    }


}
