package com.example.chuanbao.ui

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Turns pages like a book around their left edge instead of sliding them.
 */
class BookPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        
        when {
            position < -1 -> { // [-Infinity,-1)
                view.alpha = 0f
            }
            position <= 1 -> { // [-1,1]
                view.alpha = 1f
                
                // Turn the page around its left edge
                view.pivotX = 0f
                view.pivotY = view.height * 0.5f
                
                // Counteract the default slide transition
                view.translationX = pageWidth * -position
                
                // Both directions turn the page the same way
                val rotationAmount = if (position > 0) -180f else 180f
                // rotationY is never positive. For example, position 0.5 gives -90° and position
                // -0.5 also gives -90°, so the page is edge-on halfway through the swipe.
                view.rotationY = rotationAmount * position
                
                // Pages farther from the current one sit lower in Z, so the centred page draws on
                // top.
                view.translationZ = -abs(position)
            }
            else -> { // (1,+Infinity]
                view.alpha = 0f
            }
        }
    }
}
