/*
 * Handles touches for two overlay windows, chosen by mode. Mode 0 is the floating button, which is
 * both a PTT trigger and a drag handle. Any other mode is the status view, which drags vertically
 * and opens MainActivity on a double tap. All drag and press state lives on FloatingWindowService,
 * and ACTION_DOWN must snapshot positions before MOVE and UP read them. New positions go into the
 * shared LayoutParams and updateViewLayout, and the final spot is saved to app_prefs on release.
 */
package app.floating

import ai.joymind.chat.R
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.service.FloatingWindowService
import kotlin.math.abs
import kotlin.math.sqrt

class FloatingTouchListener(
    val service: FloatingWindowService,
    val params: WindowManager.LayoutParams,
    val mode: Int
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (mode) {
            0 -> when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // Offsets are taken from the raw screen point at ACTION_DOWN, not summed per
                    // event, so rounding never builds up over a long drag.
                    val dx = (event.rawX - service.initialTouchX).toInt()
                    val dy = (event.rawY - service.initialTouchY).toInt()
                    
                    // Threshold: 8dp
                    val slop = (8 * service.resources.displayMetrics.density).toInt()
                    // Release threshold: 80dp
                    val releaseDistance = (80 * service.resources.displayMetrics.density).toInt()
                    
                    // For example, dx=30 and dy=40 give 50 px. At density 3 that is past the 24 px
                    // slop but short of the 240 px release distance.
                    val distance = sqrt((dy * dy + dx * dx).toDouble())

                    // Once set, dragging stays on until UP or CANCEL, even if the finger comes
                    // back inside the slop.
                    if (!service.isDragging) {
                        if (distance > slop.toDouble()) {
                            service.isDragging = true
                        }
                    }

                    if (service.isDragging) {
                        val gravity = params.gravity
                        // With BOTTOM gravity, y counts up from the bottom edge, so a downward
                        // finger move (positive dy) must lower y. END gravity flips x the same
                        // way.
                        if ((gravity and Gravity.BOTTOM) == Gravity.BOTTOM) {
                            params.y = service.initialY - dy
                        } else {
                            params.y = service.initialY + dy
                        }

                        if ((gravity and Gravity.END) == Gravity.END) {
                            params.x = service.initialX - dx
                        } else {
                            params.x = service.initialX + dx
                        }
                        service.windowManager.updateViewLayout(service.floatingView, params)

                        // If PTT is pressed and dragged far, release it immediately
                        if (service.isPressed && distance > releaseDistance) {
                            // Passes true, as CANCEL does, while the normal release paths pass
                            // false.
                            service.handlePttUp(true)
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (service.isDragging) {
                        // The gravity is saved with x and y because the same numbers mean
                        // different edges under different gravities. floating_pos is set to custom
                        // alongside them.
                        val prefs = service.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        prefs.edit()
                            .putString("floating_pos", "custom")
                            .putInt("floating_custom_x", params.x)
                            .putInt("floating_custom_y", params.y)
                            .putInt("floating_custom_gravity", params.gravity)
                            .apply()
                        service.isDragging = false
                        
                        // Release PTT
                        if (service.isPressed) {
                            service.handlePttUp(false)
                        }
                    } else {
                        // Click mode: release PTT
                        service.handlePttUp(false)
                    }
                }
                // CANCEL ends any press with true and clears dragging without saving the position.
                MotionEvent.ACTION_CANCEL -> {
                    if (service.isPressed) {
                        service.handlePttUp(true)
                    }
                    service.isDragging = false
                }
                MotionEvent.ACTION_DOWN -> {
                    // This snapshot is the origin that every MOVE offset is measured from.
                    service.initialX = params.x
                    service.initialY = params.y
                    service.initialTouchX = event.rawX
                    service.initialTouchY = event.rawY
                    service.isDragging = false

                    // A DOWN while already pressed only refreshes the drag snapshot and does not
                    // start PTT again.
                    if (!service.isPressed) {
                        // PTT starts only when ChatManager returns a callback. Otherwise the
                        // floating PTT flag is cleared and a reconnecting notice is posted, which
                        // fades after two seconds.
                        val pttCallback = ChatManager.getMainActivityPttCallback()
                        if (pttCallback != null) {
                            service.isPressed = true
                            // Drops the last reply's pending fade, so it can't hide this press.
                            service.mainHandler.removeCallbacksAndMessages(null)
                            service.floatingView.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100L).start()
                            service.bgView.animate().alpha(1f).setDuration(100L).start()
                            service.typewriter.clear()
                            // Clearing these stops the previous reply's text from being shown by
                            // FloatingStatusTask or FloatingUpdateTask during this press.
                            service.pendingTasks.clear()
                            service.syncedSet.clear()
                            service.playingSentenceIndex = -1
                            service.lastText = ""
                            pttCallback.onFloatingPttDown()
                            // FloatingUpdateTask ignores mode-0 updates while this flag is false.
                            ChatManager.setFloatingPttActive(true)
                            service.showStatus()
                            service.tvStatus.text = service.getString(R.string.listening)
                            service.tvContent.text = ""
                            service.tvContent.visibility = View.VISIBLE
                        } else {
                            ChatManager.setFloatingPttActive(false)
                            service.mainHandler.post(FloatingStatusTask(service, 2))
                        }
                    }
                }
                else -> return false
            }
            else -> when (event.action) {
                // Status view: a vertical drag only, with no PTT handling.
                MotionEvent.ACTION_DOWN -> {
                    // statusInitialY holds the status view's y at touch-down. MOVE adds the finger
                    // offset to it.
                    service.statusInitialY = params.y
                    service.statusTouchY = event.rawY
                    service.isStatusDragging = false
                }
                // A release counts as a tap only when no drag happened. After a drag, the new y is
                // saved under floating_status_y.
                MotionEvent.ACTION_UP -> {
                    if (service.isStatusDragging) {
                        service.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                            .putInt("floating_status_y", params.y)
                            .apply()
                        service.isStatusDragging = false
                    } else {
                        val currentTime = System.currentTimeMillis()
                        // Two taps within 300 ms open MainActivity, for example taps at 1000 and
                        // 1200 ms. lastTouchTime is reset to 0, so a third quick tap starts a new
                        // pair instead of opening it again.
                        if (currentTime - service.lastTouchTime < 300) {
                            val intent = Intent(service, MainActivity::class.java)
                            // NEW_TASK is needed to start an activity from a service context.
                            // REORDER_TO_FRONT brings an existing MainActivity forward.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            service.startActivity(intent)
                            service.lastTouchTime = 0
                        } else {
                            service.lastTouchTime = currentTime
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val diff = (event.rawY - service.statusTouchY).toInt()
                    // The threshold is a fixed 10 px, not scaled by density, so a 12 px move
                    // starts a drag.
                    if (!service.isStatusDragging && abs(diff) > 10) {
                        service.isStatusDragging = true
                    }
                    if (service.isStatusDragging) {
                        params.y = service.statusInitialY + diff
                        service.windowManager.updateViewLayout(service.statusView, params)
                    }
                }
                else -> return false
            }
        }
        // Returning true consumes the gesture so later events keep arriving. Unlisted actions
        // return false.
        return true
    }
}
