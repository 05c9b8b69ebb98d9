/*
 * Connects MainActivity to BackendStandIn and checks the sequence through the events the backend
 * records and the activity's status log. Each test starts from an answered AUDP Hello. Drop flags
 * and the TransportPreference mode steer the transport, and tearDown resets the shared flags so
 * they do not carry over to the next test.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import android.content.Context
import android.os.Looper
import com.example.chuanbao.network.NetworkClient
import com.example.chuanbao.network.TransportPreference
import com.example.chuanbao.ui.LogViewerFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn
import stubs.backend.BackendStandIn.ErrorForm

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private lateinit var main: MainActivity

    /**
     * Reads the private helloConfirmed flag by reflection from the activity's current client, so
     * it also follows a replaced networkClient.
     */
    private fun confirmed() = NetworkClient::class.java.getDeclaredField("helloConfirmed")
        .apply { isAccessible = true }.getBoolean(main.networkClient)

    /**
     * A null session matches Hellos of any session on that transport.
     */
    private fun hellos(transport: String, session: String? = null) = BackendStandIn.events("hello")
        .filter { it.fields["transport"] == transport && (session == null || it.fields["session"] == session) }

    /** Waits until the Hello on [transport] was answered; returns its session. */
    private fun answered(transport: String, what: String, session: String? = null): String {
        // A recorded Hello alone is not enough; the client's flag must also be set.
        TestApp.waitFor(15, what) { hellos(transport, session).isNotEmpty() && confirmed() }
        // After clearEvents, the last match is the Hello sent for the step being waited on.
        return hellos(transport, session).last().fields["session"] as String
    }

    private fun connected(): String {
        // The status log keeps lines while the log window is open.
        LogViewerFragment.isWindowVisible = true
        BackendStandIn.start().clearEvents()
        main = TestApp.launchMain()
        return answered("audp", "AUDP Hello reply")
    }

    @After
    fun tearDown() {
        main.networkClient.disconnect()
        // These flags live on shared objects and persist between tests.
        BackendStandIn.dropAudpHellos = false
        BackendStandIn.dropKcpHellos = false
        LogViewerFragment.isWindowVisible = false
    }

    private fun log() = synchronized(main.logLines) { main.logLines.joinToString("\n") }

    /** Waits for [steps] in order: a reply can be confirmed before its sender logs "Hello Sent". */
    private fun assertLogged(vararg steps: String) {
        TestApp.waitFor(5, "${steps.toList()} in order in the status log") {
            val log = log()
            // Each step is searched from where the previous one was found, and a -1 is carried to
            // the end. In "X A Y B", A then B finds 2 and then 6, but B then A finds 6 and then
            // -1.
            steps.fold(0) { from, step -> if (from < 0) from else log.indexOf(step, from) } >= 0
        }
    }

    @Test
    fun connect() {
        val session = connected()
        assertLogged("RX Init Resp", "Ensuring Device Init", "Config Fetched", "RX Resp", "Connecting AUDP",
            "Connected (AUDP)", "Sending Hello (Config: true)", "Hello Sent")
        // The server lookup carried the same session as the Hello.
        assertEquals(session, BackendStandIn.events("get_server").last().fields["session"])
        assertTrue(BackendStandIn.events("init").isNotEmpty())
        // The effective config is cached and its voice goes into the Hello.
        val prefs = main.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertNotNull(prefs.getString("user_config_cache", null))
        TestApp.waitFor(what = "Hello with the effective voice") { hellos("audp").any { it.fields["voice_id"] == "soft_female" } }
        // The first page holds the user-memory suggestions, not the built-in three.
        TestApp.waitFor(what = "suggestions") { main.conversations[0].suggestions?.contains("明天天气如何？") == false }
        assertTrue(BackendStandIn.events("user_memory").isNotEmpty())
    }

    @Test
    fun kcpWhenChosenAndWhenAudpHelloGoesUnanswered() {
        connected()
        TransportPreference.setMode(main, TransportPreference.KCP)
        main.networkClient.applyTransportPreference()
        answered("kcp", "Hello over KCP")
        assertLogged("Connected (KCP)", "Hello Sent")

        BackendStandIn.clearEvents()
        // UDP mode still ends on KCP here: the AUDP Hello goes unanswered, the client falls back,
        // and the log below confirms the order.
        BackendStandIn.dropAudpHellos = true
        TransportPreference.setMode(main, TransportPreference.UDP)
        main.networkClient.applyTransportPreference()
        answered("kcp", "fallback to KCP")
        assertTrue(BackendStandIn.events("hello_dropped").isNotEmpty())
        assertLogged("Connected (AUDP)", "AUDP Hello failed, fallback KCP", "Connected (KCP)")
    }

    @Test
    fun disconnectWhileKcpHelloIsUnanswered() {
        connected()
        BackendStandIn.dropKcpHellos = true
        TransportPreference.setMode(main, TransportPreference.KCP)
        main.networkClient.applyTransportPreference()
        // Waiting for the drop means the disconnect lands while that Hello is still unanswered.
        TestApp.waitFor(what = "KCP Hello dropped") { BackendStandIn.events("hello_dropped").isNotEmpty() }
        main.networkClient.disconnect()
        // Advancing the main looper by 20 s runs any delayed retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        val log = log()
        // Only the log after the last Disconnected must be free of a server lookup; the whole log
        // is the failure message.
        assertFalse(log, log.substringAfterLast("Disconnected").contains("Getting Server Info"))
    }

    @Test
    fun serverErrors() {
        val first = connected()
        // 2: a new session through get_server.
        BackendStandIn.clearEvents()
        assertTrue(BackendStandIn.sendError(2, ErrorForm.RAW))
        val session = answered("audp", "reconnect after code 2")
        assertNotEquals(first, session)
        // single() also shows get_server was called exactly once.
        assertEquals(session, BackendStandIn.events("get_server").single().fields["session"])
        // 1 and 7: the same session says Hello again.
        for (form in ErrorForm.values()) for (code in listOf(1, 7)) {
            BackendStandIn.clearEvents()
            assertTrue(BackendStandIn.sendError(code, form))
            // Each ErrorForm is tried with both codes, and the wait matches only a Hello on the
            // unchanged session.
            answered("audp", "re-Hello after $code $form", session)
            assertTrue(BackendStandIn.events("get_server").isEmpty())
        }
        // With no device id to reconnect with, the session has expired.
        main.networkClient.disconnect()
        main.networkClient = NetworkClient(main)
        BackendStandIn.clearEvents()
        // The packet goes straight to onReceived, with no transport behind it.
        main.networkClient.onReceived(byteArrayOf(0x0B, 2, 0, 0))
        val expired = main.getString(R.string.toast_session_expired)
        TestApp.waitFor(what = "toast") { ShadowToast.getTextOfLatestToast() == expired }
        // ... and the app connects again.
        answered("audp", "connect after the toast")
    }
}
