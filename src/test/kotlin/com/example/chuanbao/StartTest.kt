package com.example.chuanbao

import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import ai.joymind.chat.R
import com.example.chuanbao.manager.UserManager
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loggedInStartShowsMainScreen() {
        UserManager.init(RuntimeEnvironment.getApplication())
        UserManager.saveUser("1001", "t", "13800000000")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.hold_to_talk), activity.btnTalk.text.toString())
        assertTrue(activity.btnChat.isShown)
        val nav = views(activity.window.decorView).filterIsInstance<NavigationView>().single()
        assertEquals(6, nav.menu.size())
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
