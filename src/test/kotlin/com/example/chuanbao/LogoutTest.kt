/*
 * Drives sign-out through the screen: on a logged-in main activity it clicks the parent view of
 * the text row 退出登录 and confirms the latest alert dialog. It then checks that the activity
 * finishes, that LoginActivity is the next started activity and that UserManager no longer reports
 * a login.
 */
package com.example.chuanbao

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test
    fun logout() {
        val main = TestApp.launchMain()
        val row = TestApp.views(main.window.decorView).filterIsInstance<TextView>().single { it.text == "退出登录" }
        (row.parent as View).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls isFinishing with TestApp.waitFor's default limit of 10 seconds, idling the main
        // looper between checks.
        TestApp.waitFor(what = "sign-out") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertFalse(UserManager.isLoggedIn())
        main.networkClient.disconnect()
    }
}
