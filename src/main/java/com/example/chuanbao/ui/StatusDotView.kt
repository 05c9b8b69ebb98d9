/*
 * A small oval view whose dark grey fill is recolored by updateState, which also shows, hides and
 * pulses it. Hiding shrinks the dot to scale 0 and then sets alpha to 0. The next animated call
 * treats alpha 0 as hidden and pops the dot back in with an overshoot. A separate looping alpha
 * animator makes the heartbeat, and both animators are cancelled when the view leaves its window.
 */
package com.example.chuanbao.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator

/**
 * 状态小圆点，默认深灰色
 */
class StatusDotView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var systemHeartbeatAnim: ObjectAnimator? = null
    private var sizeAnimator: ValueAnimator? = null

    init {
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF444444.toInt())
        }
        background = drawable
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        systemHeartbeatAnim?.cancel()
        sizeAnimator?.cancel()
    }

    fun updateState(color: Int, heartbeat: Boolean, animate: Boolean = true) {
        val drawable = background as? GradientDrawable ?: return
        // animate=false means hide, and color and heartbeat are ignored. Nothing happens if the
        // dot is already hidden or any size animation, including a pop-in, is running.
        if (!animate) {
            if (alpha == 0f) return
            if (sizeAnimator?.isRunning == true) return
            // The heartbeat also drives alpha, so it is stopped before the shrink.
            systemHeartbeatAnim?.cancel()
            sizeAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 300
                interpolator = LinearInterpolator()
                addUpdateListener { animator ->
                    val scale = animator.animatedValue as Float
                    this@StatusDotView.scaleX = scale
                    this@StatusDotView.scaleY = scale
                }
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        this@StatusDotView.alpha = 0f
                    }
                })
                start()
            }
            return
        }
        // Coming back from hidden, scale is forced to 0 and alpha to 1 before growing. The
        // OvershootInterpolator briefly passes scale 1.
        if (alpha == 0f) {
            sizeAnimator?.cancel()
            scaleX = 0f
            scaleY = 0f
            alpha = 1f
            sizeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 300
                interpolator = OvershootInterpolator()
                addUpdateListener { animator ->
                    val scale = animator.animatedValue as Float
                    this@StatusDotView.scaleX = scale
                    this@StatusDotView.scaleY = scale
                }
                start()
            }
        } else {
            // Already visible: any running size animation is cancelled and the scale is snapped to
            // 1.
            if (sizeAnimator?.isRunning == true) sizeAnimator?.cancel()
            scaleX = 1f
            scaleY = 1f
        }
        drawable.setColor(color)
        // Cancelling the pulse leaves alpha wherever it stopped, so alpha is set back to 1.
        if (!heartbeat) {
            systemHeartbeatAnim?.cancel()
            alpha = 1f
            return
        }
        // A running pulse is kept, not restarted, so repeated calls keep its phase. Each cycle
        // takes alpha from 1 to 0.1 and back to 1 over 1000 ms.
        if (systemHeartbeatAnim?.isRunning == true) return
        systemHeartbeatAnim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.1f, 1f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }
}
