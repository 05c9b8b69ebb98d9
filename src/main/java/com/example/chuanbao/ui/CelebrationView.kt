package com.example.chuanbao.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * A celebratory confetti burst view.
 */
class CelebrationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val particles = mutableListOf<Confetti>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var isAnimating = false
    private var startTime = 0L

    // Added to the vertical velocity every frame
    private val gravity = 0.5f
    
    private val colors = listOf(
        0xFFFFD700.toInt(), // Gold
        0xFFFF0000.toInt(), // Red
        0xFFFF69B4.toInt(), // Hot pink
        0xFF1E90FF.toInt(), // Dodger blue
        0xFF32CD32.toInt(), // Lime green
        0xFF9370DB.toInt()  // Medium purple
    )

    data class Confetti(
        var x: Float,
        var y: Float,
        var vx: Float,   // Velocity X
        var vy: Float,   // Velocity Y
        var size: Float,
        var color: Int,
        var rotation: Float,
        var rotationSpeed: Float,
        var shapeType: Int // 0: Rect, 1: Circle, 2: Streamer
    )

    /**
     * Starts the confetti celebration with a single burst from the bottom center.
     * If the view is not laid out yet, it retries after layout.
     */
    fun startCelebration() {
        // Width and height are 0 before layout. This keeps reposting until the view has a nonzero
        // size.
        if (width == 0 || height == 0) {
            post { startCelebration() }
            return
        }
        
        // Reset
        particles.clear()
        
        val cx = width / 2f
        val cy = height.toFloat()
        
        repeat(151) {
            // Launch angle between 45° and 135°
            val angle = Random.nextDouble(0.7853981633974483, 2.356194490192345)
            // Speed scales with view height. For example, a height of 2000 px gives 30–44 px per
            // frame.
            val speed = Random.nextDouble(height * 0.015, height * 0.022)
            
            // The upper bound is exclusive, so the horizontal spread is -100 to 99 px around the
            // centre.
            val x = cx + Random.nextInt(-100, 100)
            // Adds horizontal jitter in [-1, 1).
            val vx = (cos(angle) * speed).toFloat() + Random.nextFloat() * 2 - 1
            // sin is positive across this angle range, and screen y grows downward, so negating it
            // launches every particle upward.
            val vy = (sin(angle) * -speed).toFloat()
            
            particles.add(Confetti(
                x = x,
                y = cy, // Start from bottom
                vx = vx,
                vy = vy,
                size = Random.nextFloat() * 20 + 10,
                color = colors[Random.nextInt(colors.size)],
                rotation = Random.nextFloat() * 360,
                rotationSpeed = Random.nextFloat() * 10 - 5,
                shapeType = Random.nextInt(3)
            ))
        }
        
        isAnimating = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isAnimating) return

        // Physics advances once per drawn frame rather than by elapsed time, so motion speed
        // follows the display's frame rate.
        var activeCount = 0
        
        // Update and draw particles
        for (i in particles.indices) {
            val p = particles[i]
            
            // Physics
            p.x += p.vx
            p.y += p.vy
            p.vy += gravity // Gravity
            p.rotation += p.rotationSpeed

            // Air resistance
            p.vx *= 0.99f 
            p.vy *= 0.99f

            // Skip if fallen off screen
            if (p.y > height + 100 && p.vy > 0) continue
            
            activeCount++

            paint.color = p.color
            canvas.save()
            canvas.translate(p.x, p.y)
            canvas.rotate(p.rotation)
            
            val s = p.size
            when (p.shapeType) {
                0 -> canvas.drawRect(-s/2, -s/2, s/2, s/2, paint)
                1 -> canvas.drawCircle(0f, 0f, s/2, paint)
                // A streamer is s/2 wide and 2s tall.
                2 -> canvas.drawRect(-s/4, -s, s/4, s, paint) // Streamer
            }
            canvas.restore()
        }

        if (activeCount > 0) {
            postInvalidateOnAnimation()
        } else {
            isAnimating = false
        }
    }

    /**
     * Clearing the particles and the flag makes the next onDraw return early, so nothing further
     * is drawn.
     */
    fun stop() {
        isAnimating = false
        particles.clear()
        invalidate()
    }
}
