/*
 * Checks InterfaceSettingsActivity end to end: each choice is saved to app_prefs and then shown to
 * take effect beyond the screen. The effects checked are AppCompat's default night mode, the fonts
 * of other activities, the floating window service being started or stopped, and the network
 * client reconnecting over the chosen transport. The default night mode is process-wide, so it is
 * set back to follow-system after each test.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.trusted.DispatchRunnable
import app.actions.applyFontFromPrefs
import com.example.chuanbao.network.TransportPreference
import com.example.chuanbao.service.FloatingWindowService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class InterfaceSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("app_prefs", 0)

    /**
     * Logs in first, then builds the settings screen all the way to visible.
     */
    private fun open(): InterfaceSettingsActivity {
        TestApp.logIn()
        return Robolectric.buildActivity(InterfaceSettingsActivity::class.java).setup().get()
    }

    @After
    fun followSystemAgain() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * Reads the family name that Robolectric recorded for the typeface and keeps only the part
     * after the last slash, so a font loaded from a path compares by its file name.
     */
    private fun family(tv: TextView) = shadowOf(tv.typeface).fontDescription.familyName.substringAfterLast('/')

    @Test
    fun themeIsSavedAndAppliedAppWide() {
        TestApp.logIn()
        // Not made visible: the night mode recreates it at once, which Robolectric's window can't follow.
        val ui = Robolectric.buildActivity(InterfaceSettingsActivity::class.java).create().start().resume().get()
        // Spinner position 2 is saved as dark and switches the default night mode to yes. Saving
        // also finishes the screen.
        ui.spinnerTheme.setSelection(2)
        ui.btnSave.performClick()
        assertTrue(ui.isFinishing)
        assertEquals("dark", prefs.getString("theme_mode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A newly built activity starts in night uiMode, so the theme applies app-wide.
        val other = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, other.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun fontPresetsPreviewSystemFontIsSavedAndUsedEverywhere() {
        val ui = open()
        (ui.radioGroupFont.getChildAt(3) as RadioButton).performClick()
        assertEquals(Typeface.MONOSPACE, ui.btnSave.typeface)

        // "System fonts": this host has no readable /system/fonts, which shows the import-failed toast.
        TestApp.views(ui.window.decorView).filterIsInstance<Button>()
            .single { it.text == ui.getString(R.string.select_system_font) }.performClick()
        TestApp.waitFor(what = "font list") { ShadowToast.getTextOfLatestToast() == ui.getString(R.string.import_failed) }

        // A folder that lists a font: the list dialog, a pick previews it, saving keeps it by name.
        val font = File.createTempFile("font", ".ttf").apply { deleteOnExit() }
        DispatchRunnable(listOf(font), ui, 3).run()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(ui.getString(R.string.current_font_file, font.name), ui.txtCurrentFile.text.toString())
        assertEquals(font.name, family(ui.btnSave))
        // Saving a picked file stores the font mode as custom and keeps the font by its file name.
        ui.btnSave.performClick()
        assertEquals("custom", prefs.getString("font_mode", null))
        assertEquals(font.name, prefs.getString("custom_font_name", null))

        val other = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The looper is idled so that work posted during setup has run before the font is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(font.name, family(other.saveButton))
        // Views built outside setContentView (dialogs, tooltips, pages) take it through applyFontFromPrefs.
        val tv = TextView(other).also { other.addContentView(it, android.view.ViewGroup.LayoutParams(1, 1)) }
        applyFontFromPrefs(other, tv)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(font.name, family(tv))
    }

    @Test
    fun floatingSwitchAskPermissionAutoStartAndPosition() {
        val ui = open()
        // Without overlay permission, the switch stays off, nothing is saved, and the permission
        // screen is opened for a result.
        ShadowSettings.setCanDrawOverlays(false)
        ui.switchFloating.performClick()
        assertFalse(ui.switchFloating.isChecked)
        val ask = shadowOf(ui).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        assertFalse(prefs.getBoolean("floating_enabled", false))

        // Once permission is granted and RESULT_OK comes back, the switch turns on, the choice is
        // saved and the service starts.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(ui).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertTrue(ui.switchFloating.isChecked)
        assertTrue(prefs.getBoolean("floating_enabled", false))
        val service = FloatingWindowService::class.java.name
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)

        TestApp.views(ui.window.decorView).filterIsInstance<Switch>().single { it.text == "开机自启" }.performClick()
        assertTrue(prefs.getBoolean("auto_start", false))

        (ui.radioGroupFloatingPos.getChildAt(1) as RadioButton).performClick()
        assertEquals("right", prefs.getString("floating_pos", null))
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)

        // Turning the switch off saves false and stops the service.
        ui.switchFloating.performClick()
        assertFalse(prefs.getBoolean("floating_enabled", true))
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun transportChoiceReconnectsTheRunningClient() {
        TestApp.launchMain()
        // The first connection must say hello over the audp transport.
        TestApp.waitFor(20, "hello over audp") { BackendStandIn.events("hello").any { it.fields["transport"] == "audp" } }
        val ui = Robolectric.buildActivity(InterfaceSettingsActivity::class.java).setup().get()
        // The transport choice is the last RadioGroup on the screen. Its second button selects
        // KCP, and the running client must then say hello again over kcp.
        val transport = TestApp.views(ui.window.decorView).filterIsInstance<RadioGroup>().last()
        BackendStandIn.clearEvents()
        (transport.getChildAt(1) as RadioButton).performClick()
        assertEquals(TransportPreference.KCP, TransportPreference.currentMode())
        TestApp.waitFor(20, "hello over kcp") { BackendStandIn.events("hello").any { it.fields["transport"] == "kcp" } }
    }
}
