/*
 * Exercises SettingsActivity as the drawer opens it. Cached settings show first and are then
 * replaced by the server's; an edit is saved, and the result passed back makes MainActivity send a
 * Hello carrying the new config. Reopening the screen then shows the saved values. The other tests
 * cover the confirmation dialog before memory is cleared, and how SettingsCallback turns each
 * failure into a toast and re-enables only the button that belongs to its request.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.actions.OptionItem
import app.actions.SettingsCallback
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** Drawer → Settings, as the user opens it; the launcher's intent and the started screen. */
    private fun openSettings(main: MainActivity): Pair<Intent, SettingsActivity> {
        // Goes through the NavigationView menu item, as the user would. Robolectric only records
        // the started intent, so the activity is built by hand from that intent.
        TestApp.views(main.window.decorView).filterIsInstance<NavigationView>().single()
            .menu.performIdentifierAction(R.id.nav_settings, 0)
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        return intent to Robolectric.buildActivity(SettingsActivity::class.java, intent).create().get()
    }

    @Test
    fun loadEditSaveReconnectsWithNewConfig() {
        val main = TestApp.launchMain()
        TestApp.waitFor(what = "hello") { BackendStandIn.events("hello").isNotEmpty() }
        // commit writes the cache synchronously, so it is in place before SettingsActivity is
        // created.
        main.getSharedPreferences("app_prefs", 0).edit().putString("settings_cache", """{"nickname":"缓存"}""").commit()
        val (intent, s) = openSettings(main)
        // The cache shows at once, before the server's answer replaces it.
        assertEquals("缓存", s.nicknameInput.text.toString())
        TestApp.waitFor(what = "settings load") { s.llmSpinner.count == 2 }
        // The load is taken as finished once the LLM spinner holds two options; by then the
        // nickname from the cache has been replaced by an empty one.
        assertEquals("", s.nicknameInput.text.toString())
        assertTrue(s.memorySwitch.isChecked)

        s.llmSpinner.setSelection(1)
        s.voiceSpinner.setSelection(1)
        s.nicknameInput.setText("小明")
        s.promptInput.setText("回答简短")
        s.memorySwitch.isChecked = false
        s.speakerLockSwitch.isChecked = true
        s.saveButton.performClick()
        // The save button is disabled on the click itself, before any answer arrives.
        assertFalse(s.saveButton.isEnabled)
        TestApp.waitFor(what = "save") { s.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        assertEquals(s.getString(R.string.saved_config_updated), ShadowToast.getTextOfLatestToast())

        BackendStandIn.clearEvents()
        // Passes RESULT_OK back to MainActivity as the launcher would. The events were cleared
        // first, so only a Hello sent after the save can match.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        TestApp.waitFor(what = "hello with the new config") {
            BackendStandIn.events("hello").any { "小明" in it.fields["config"].toString() }
        }

        val again = openSettings(main).second
        TestApp.waitFor(what = "reload") { again.nicknameInput.text.toString() == "小明" }
        // Index 1 of each spinner must come back as the values fast and calm_male.
        assertEquals("fast", (again.llmSpinner.selectedItem as OptionItem).value)
        assertEquals("calm_male", (again.voiceSpinner.selectedItem as OptionItem).value)
        assertEquals("回答简短", again.promptInput.text.toString())
        assertFalse(again.memorySwitch.isChecked)
        assertTrue(again.speakerLockSwitch.isChecked)
    }

    @Test
    fun clearMemoryAsksFirst() {
        TestApp.logIn()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.clearMemoryButton.performClick()
        // Nothing is sent before the dialog's positive button is clicked.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(BackendStandIn.events("clear_memory").none { it.fields["hash"] == s.deviceHash })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the looper runs the work the click posted; the button then stays disabled until
        // the request completes.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(s.clearMemoryButton.isEnabled)
        TestApp.waitFor(what = "clear") { s.clearMemoryButton.isEnabled }
        assertEquals(s.getString(R.string.memory_cleared), ShadowToast.getTextOfLatestToast())
        assertTrue(BackendStandIn.events("clear_memory").any { it.fields["hash"] == s.deviceHash })
    }

    @Test
    fun failuresShowTheirToastAndFreeTheButton() {
        TestApp.logIn()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // This call is never executed here; it only satisfies SettingsCallback's signatures and
        // lets responses be built.
        val call = s.httpClient.newCall(Request.Builder().url("https://www.settings-host.example/").build())
        fun reply(code: Int, body: String) = Response.Builder().request(call.request()).protocol(Protocol.HTTP_1_1)
            .code(code).message("").body(body.toResponseBody()).build()
        // What runs, the toast it shows, and the button it frees again.
        val cases = listOf(
            Triple({ SettingsCallback(s, 1).onFailure(call, IOException("断网")) }, s.getString(R.string.load_failed, "断网"), null),
            Triple({ SettingsCallback(s, 1).onResponse(call, reply(500, "")) }, s.getString(R.string.error_code, 500), null),
            Triple({ SettingsCallback(s, 1).onResponse(call, reply(200, "<html>")) }, s.getString(R.string.parse_error), null),
            Triple({ SettingsCallback(s, 2).onResponse(call, reply(502, "")) }, s.getString(R.string.server_error, 502), s.saveButton),
            Triple({ SettingsCallback(s, 0).onFailure(call, IOException("断网")) }, s.getString(R.string.memory_clear_failed, "断网"), s.clearMemoryButton),
        )
        // The int given to SettingsCallback selects the request: with 1 no button is freed, with 2
        // the save button and with 0 the clear-memory button, matching the third element of each
        // case.
        for ((run, toast, freed) in cases) {
            // Both buttons start disabled in every case, so the assertion shows exactly which one
            // the callback re-enabled.
            s.saveButton.isEnabled = false
            s.clearMemoryButton.isEnabled = false
            run()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals(listOfNotNull(freed), listOf(s.saveButton, s.clearMemoryButton).filter { it.isEnabled })
        }
        // No failure closes the screen, and the HTML body of the 200 case was never written to
        // settings_cache.
        assertFalse(s.isFinishing)
        assertFalse(s.getSharedPreferences("app_prefs", 0).getString("settings_cache", "").orEmpty().contains("<html>"))
    }
}
