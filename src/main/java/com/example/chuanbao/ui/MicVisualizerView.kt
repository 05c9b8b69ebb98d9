package com.example.chuanbao.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import kotlin.math.pow

// ==========================================
// Custom View for Organic, Waving Microphone Visualizer
// ==========================================
class MicVisualizerView @JvmOverloads constructor(
    context: Context, attrs: android.util.AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var currentBaseScale = 0f
    private var currentSmoothedVol = 0f

    /**
     * While true the view pulses with a made-up speaking level (the answer is playing), fed every
     * 50 ms instead of the microphone's volume.
     */
    var fakeSpeakMode = false
        set(value) {
            val start = value && !field
            field = value
            if (start) post(fakeSpeakTick)
        }

    private val fakeSpeakTick = object : Runnable {
        override fun run() {
            if (!fakeSpeakMode) return
            updateVolume(((Math.sin(System.currentTimeMillis() * 0.01) + 1.0) * 2.5).toFloat())
            postDelayed(this, 50)
        }
    }

    init {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setColor(android.graphics.Color.GRAY)
        background = shape
    }

    fun reset() {
        // A scale of 0 hides the view until the next updateVolume call.
        scaleX = 0f
        scaleY = 0f
        currentBaseScale = 0f
        currentSmoothedVol = 0f
    }

    fun setVisualizerColor(color: Int) {
        val shape = background as? GradientDrawable
        shape?.setColor(color)
    }

    fun updateVolume(amplitude: Float) {
        // 1. Highly sensitive threshold (Purely amplitude-based)
        val targetVol = (amplitude / 8f).coerceAtMost(1f)

        // 2. Organic smoothing factors (applied directly to the physical volume)
        val lerpUp = 0.90f  // Attack factor
        val lerpDown = 0.40f // Decay factor

        // 3. Apply physical volume smoothing
        currentSmoothedVol = if (targetVol > currentSmoothedVol) {
            (targetVol - currentSmoothedVol) * lerpUp + currentSmoothedVol
        } else {
            (targetVol - currentSmoothedVol) * lerpDown + currentSmoothedVol
        }

        // 4. Gentle idle breathing baseline
        val idleScale = 0.20f
        val memoryLerp = 0.1f
        // Moves 10% of the way to 0.20 per call, so after reset it grows 0.02, 0.038, and so on.
        currentBaseScale = (idleScale - currentBaseScale) * memoryLerp + currentBaseScale

        // 5. The "Humming Ripple" (Background audio simulator)
        val time = System.currentTimeMillis()
        // Adds 0 to 0.03 of scale, repeating about every 1257 ms, since 2π divided by 0.005 is
        // about 1257.
        val hiddenHumming = ((Math.sin(time * 0.005) + 1.0) / 2.0).pow(4.0).toFloat() * 0.03f

        // 6. CUBIC EXPANSION: Multiplies by volume three times.
        // Talking softly = barely moves. Shouting = pushes outward aggressively.
        val visualScale = currentBaseScale + hiddenHumming + (currentSmoothedVol * currentSmoothedVol * currentSmoothedVol * 3.0f)

        scaleX = visualScale
        scaleY = visualScale

        // Dynamic transparency
        alpha = 0.85f + (currentSmoothedVol * 0.15f)
    }
}
