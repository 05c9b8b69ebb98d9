/*
 * AboutOverlay is a full-screen dimmed backdrop holding a centred rounded card with a banner, the
 * app version, a description, four feature rows and an OK button. The init block builds the card
 * top to bottom and plays a 300 ms fade and scale-in. It also keeps the first feature row's icon
 * in rocketView. Tapping the backdrop or OK calls dismiss, which fades the backdrop, shrinks the
 * card, and flies a copy of that icon toward the upper right. The overlay removes itself from its
 * parent only when that flight ends, so a caller just adds it to a ViewGroup.
 */
package com.example.chuanbao.ui

import ai.joymind.chat.R
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.shape.MaterialShapeDrawable

class AboutOverlay(context: Context) : FrameLayout(context) {

    private val container: LinearLayout
    /**
     * Assigned only by addFeatureRowWithIcon during init; dismiss reads it, so that call must stay
     * in init or dismiss throws UninitializedPropertyAccessException.
     */
    private lateinit var rocketView: TextView

    init {
        setBackgroundColor(Color.parseColor("#80000000"))
        // Making the backdrop clickable swallows touches meant for views underneath, and turns any
        // tap outside the card into a dismiss.
        isClickable = true
        setOnClickListener { dismiss() }
        
        container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = MaterialShapeDrawable().apply {
                fillColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.app_surface))
                // dpToPx touches no instance state, so it can be called here while init is still
                // running; at density 2.0 this gives 32 px corners.
                val cornerSize = dpToPx(context, 16).toFloat()
                shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                    .setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize)
                    .build()
                elevation = dpToPx(context, 8).toFloat()
            }
            
            // Set container width to 85% of screen width
            val width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
            // On a 1080 px wide screen the card is (1080 * 0.85).toInt() = 918 px wide.
            layoutParams = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
            setPadding(dpToPx(context, 24), dpToPx(context, 24), dpToPx(context, 24), dpToPx(context, 24))
            // The card consumes its own taps, so touching inside it does not reach the overlay's
            // dismiss listener; only the OK button closes it from inside.
            isClickable = true
        }
        addView(container)

        // Banner
        val banner = ImageView(context).apply {
            setImageResource(R.drawable.ic_login_banner)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(dpToPx(context, 180), dpToPx(context, 45)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(context, 16)
            }
        }
        container.addView(banner)

        // Version
        val versionTextView = TextView(context).apply {
            // If the package lookup throws, the label falls back to the fixed version text instead
            // of failing construction.
            val versionName: String = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                "1.0.0"
            }
            text = "Version $versionName"
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.text_tertiary))
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(context, 16)
            }
        }
        container.addView(versionTextView)

        // Description
        val descTextView = TextView(context).apply {
            text = context.getString(R.string.about_description)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            setLineSpacing(0f, 1.4f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(context, 24)
            }
        }
        container.addView(descTextView)

        // Features
        addFeatureRowWithIcon(R.string.about_feature_1, "🚀")
        addNormalFeatureRow(R.string.about_feature_2)
        addNormalFeatureRow(R.string.about_feature_3)
        addNormalFeatureRow(R.string.about_feature_4)

        // OK Button
        val okButton = Button(context).apply {
            text = context.getString(android.R.string.ok)
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            background = null
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END
                topMargin = dpToPx(context, 16)
            }
            setOnClickListener { dismiss() }
        }
        container.addView(okButton)
        
        // Entrance animation
        alpha = 0f
        container.translationY = 100f
        container.scaleX = 0.9f
        container.scaleY = 0.9f
        
        animate().alpha(1f).setDuration(300).start()
        container.animate()
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .start()
    }

    private fun addFeatureRowWithIcon(stringRes: Int, iconText: String) {
        val fullText = context.getString(stringRes)
        // The icon is removed from the string because it is drawn in its own view; a string "🚀
        // Fast replies" would show as "Fast replies".
        val featureText = fullText.replace(iconText, "").trim()
        
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(context, 12)
            }
        }
        
        // Icon
        val icon = TextView(context).apply {
            text = iconText
            textSize = 18f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                rightMargin = dpToPx(context, 8)
            }
        }
        // Each call overwrites rocketView, so if this were called more than once, the last row's
        // icon would be the one that flies.
        rocketView = icon
        row.addView(icon)

        // Text
        val text = TextView(context).apply {
            this.text = featureText
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            // Zero width with weight 1 lets the text take whatever the icon leaves, wrapping
            // instead of pushing the icon out of the row.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f // Weight 1 to fill remaining space
            )
        }
        row.addView(text)
        
        container.addView(row)
    }

    private fun addNormalFeatureRow(stringRes: Int) {
        val text = TextView(context).apply {
            this.text = context.getString(stringRes)
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(context, 12)
            }
        }
        container.addView(text)
    }

    private fun dpToPx(context: Context, dp: Int): Int {
        // The result is truncated, not rounded: 16 dp at density 2.625 is 42.0 px, and 5 dp at 1.5
        // is 7.5, which becomes 7.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Guards dismiss, since the backdrop, the OK button and repeated taps can all call it; a
     * second run would start new animators and add a second rocket clone.
     */
    private var isDismissing = false

    fun dismiss() {
        if (isDismissing) return
        isDismissing = true

        // Animate background fade
        ObjectAnimator.ofArgb(this, "backgroundColor",
            Color.parseColor("#80000000"),
            Color.TRANSPARENT).apply {
            // The backdrop and card both take 400 ms, well before the 1200 ms rocket flight that
            // controls removal.
            duration = 400
            start()
        }

        // Animate content out (Scale down + Fade out)
        container.animate()
            .alpha(0f)
            .scaleX(0f)
            .scaleY(0f)
            .setInterpolator(AnticipateInterpolator())
            .setDuration(400)
            .start()
        
        // Animate rocket separately
        val rocketLocation = IntArray(2)
        // Both positions are in window coordinates, so their difference places the clone over the
        // original icon inside this overlay. For example, an icon at (200, 900) and the overlay at
        // (0, 72) give a clone at (200, 828).
        rocketView.getLocationInWindow(rocketLocation)
        
        val overlayLocation = IntArray(2)
        getLocationInWindow(overlayLocation)
        
        val rocketText = rocketView.text
        val rocketClone = TextView(context).apply {
            text = rocketText
            textSize = 18f
            x = (rocketLocation[0] - overlayLocation[0]).toFloat()
            y = (rocketLocation[1] - overlayLocation[1]).toFloat()
            setTextColor(rocketView.currentTextColor)
            // Sized to its glyph, so it scales about the glyph's own centre.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The clone is a direct child of the overlay, not of the card, so the card's scale and
        // fade animation does not carry it.
        addView(rocketClone)
        
        // The original icon is hidden so only the flying clone is seen. It sits inside the
        // shrinking card, so its row collapses, but the card is fading out by then.
        rocketView.visibility = View.GONE
        
        // Target offset: 0.8 screen width to the right, 0.5 screen height up
        val screenWidth = resources.displayMetrics.widthPixels
        // On a 1080 by 2340 screen the clone moves 864 px right and 1170 px up while growing
        // threefold and fading.
        val screenHeight = resources.displayMetrics.heightPixels
        
        rocketClone.animate()
            .translationX(screenWidth * 0.8f) // Fly right
            .translationY(-screenHeight * 0.5f) // Fly up
            .scaleX(3f) // Grow
            .scaleY(3f)
            .rotation(45f) // Tilt
            .alpha(0f) // Fade out at the end
            .setInterpolator(AccelerateInterpolator())
            .setDuration(1200) // Longer duration for rocket
            .setListener(object : AnimatorListenerAdapter() {
                // The overlay is removed only after the longest animation finishes, so the rocket
                // stays visible until its fade completes.
                override fun onAnimationEnd(animation: Animator) {
                    (parent as? ViewGroup)?.removeView(this@AboutOverlay)
                }
            })
            .start()
    }
}
