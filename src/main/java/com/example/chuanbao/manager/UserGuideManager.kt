package com.example.chuanbao.manager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.example.chuanbao.ui.TooltipWindow

class UserGuideManager(private val context: Context) {

    private val PREF_NAME = "user_guide_prefs"
    private val KEY_HAS_SHOWN_GUIDE = "has_shown_onboarding_v1"

    data class GuideStep(
        val targetViewProvider: () -> View?, // Provides the current target view
        val text: String
    )

    private var currentTooltip: TooltipWindow? = null
    private val handler = Handler(Looper.getMainLooper())
    private val steps = mutableListOf<GuideStep>()
    private var currentStepIndex = 0
    private val STEP_DURATION = 5000L // 5 seconds

    fun resetGuide() {
        // The file holds only the guide's done flags, the per-user ones among them.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun startGuide(activity: Activity, userId: String, stepDefinitions: List<GuideStep>) {
        // Check if already shown for THIS user
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The done flag is stored per user, so each account sees the guide once.
        val key = "$KEY_HAS_SHOWN_GUIDE" + "_" + userId
        
        if (prefs.getBoolean(key, false)) {
            return
        }

        // A guide still running is stopped, so its posted steps don't run beside the new chain.
        stopGuide()
        steps.clear()
        steps.addAll(stepDefinitions)
        currentStepIndex = 0

        // Start the flow
        handler.postDelayed({
            // Show first step
            showNextStep(key)
        }, 500)
    }

    private fun showNextStep(key: String) {
        // Dismiss current if exists
        currentTooltip?.dismiss()
        currentTooltip = null

        if (currentStepIndex >= steps.size) {
            // Finished
            finishGuide(key)
            return
        }

        val step = steps[currentStepIndex]
        val view = step.targetViewProvider()

        // Views that are missing, detached or not VISIBLE are skipped without delay. The recursion
        // depth is bounded by the number of steps.
        if (view == null || !view.isAttachedToWindow || view.visibility != View.VISIBLE) {
            // Skip invisible views
            currentStepIndex++
            showNextStep(key)
            return
        }

        // Show tooltip
        currentTooltip = TooltipWindow(context)
        currentTooltip?.showAlign(view, step.text)

        // Schedule next step
        currentStepIndex++
        handler.postDelayed({
             showNextStep(key)
        }, STEP_DURATION)
    }

    /**
     * Only reached after the last step, so a guide stopped early is shown again next time.
     */
    private fun finishGuide(key: String) {
        currentTooltip?.dismiss()
        currentTooltip = null
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
    }

    fun stopGuide() {
        // Cancels the pending step and the initial delayed start. The guide is not marked as
        // shown.
        handler.removeCallbacksAndMessages(null)
        currentTooltip?.dismiss()
        currentTooltip = null
    }
}
