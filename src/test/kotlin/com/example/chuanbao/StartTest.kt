package com.example.chuanbao

import ai.joymind.chat.R
import com.example.chuanbao.ui.LoginActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loggedOutStartOpensLogin() {
        // As on a device, an activity finished in onCreate is not started or resumed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
        // The device then destroys it; left alive, a later night-mode change would recolour its unbuilt views.
        controller.destroy()
    }

    @Test
    fun loggedInStartShowsMainScreen() {
        val activity = TestApp.launchMain()
        assertEquals(activity.getString(R.string.hold_to_talk), activity.btnTalk.text.toString())
        assertTrue(activity.btnChat.isShown)
        val nav = TestApp.views(activity.window.decorView).filterIsInstance<NavigationView>().single()
        assertEquals(6, nav.menu.size())
    }
}
