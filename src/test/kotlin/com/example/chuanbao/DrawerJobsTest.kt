/*
 * Drives MainActivity under Robolectric through its drawer items and background jobs. Each outcome
 * is checked through shadows: started intents, toasts, dialogs, the clipboard, DownloadManager
 * requests and process kills. BackendStandIn's offered update and its recorded events are shared
 * between tests, so the offer is cleared after each test and events are cleared before they are
 * counted. Most tests launch the main screen through TestApp and then wait on a condition rather
 * than assume that one looper pass has produced the result.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.chuanbao.manager.UserGuideManager
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.ui.AboutOverlay
import com.example.chuanbao.ui.LogViewerFragment
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.backend.BackendStandIn

/** The drawer's jobs, the update download, the log viewer, the crash dialog, the guide, the theme. */
@RunWith(RobolectricTestRunner::class)
class DrawerJobsTest {
    /**
     * Clears any offered update so the next test's launch does not open an update dialog.
     */
    @After
    fun noUpdate() = BackendStandIn.offerUpdate(null)

    /**
     * Finds the single NavigationView in the activity's window and fires a menu item by id. The
     * assertion fails when no item handled the action, so a removed or renamed drawer entry shows
     * up here.
     */
    private fun drawerItem(a: MainActivity, id: Int) {
        val nav = TestApp.views(a.window.decorView).filterIsInstance<NavigationView>().single()
        assertTrue(nav.menu.performIdentifierAction(id, 0))
    }

    /**
     * Runs every task already queued on the paused main looper, without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits until the latest toast reads exactly this text.
     */
    private fun toastSoon(text: String) = TestApp.waitFor(what = "toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun shareCarriesDeviceIdAndLink() {
        val a = TestApp.launchMain()
        drawerItem(a, R.id.nav_share)
        // The share item starts a chooser rather than the send intent itself, so the text is read
        // from the intent wrapped in EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The device id must appear twice in the text: after the invite-code label and as the id
        // query parameter of the share link.
        val id = UserManager.getOrGenerateDeviceId()
        assertTrue(text, text.contains("邀请码 $id") && text.contains("share_invite.html?id=$id"))
    }

    @Test
    fun inviteCode() {
        val a = TestApp.launchMain()
        BackendStandIn.knowUser("2002")
        // Opens the invite dialog afresh each time, types the code into its only EditText and
        // presses OK. Results that need the backend are awaited with toastSoon, while the
        // empty-code toast is checked after one looper pass.
        fun redeem(code: String) {
            drawerItem(a, R.id.nav_invite_code)
            val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            TestApp.views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(code)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Cleared so that the count of invite events below covers only this test's redemptions.
        BackendStandIn.clearEvents()
        // A code made only of spaces counts as empty and gets the prompt toast.
        redeem("  ")
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast())
        redeem("2002")
        toastSoon("邀请成功")
        assertEquals(1, BackendStandIn.events("invite").size)
        // After a successful invite, the celebration view is the topmost child of the root.
        assertEquals(a.celebrationView, a.root.getChildAt(a.root.childCount - 1))
        // No network: the request fails.
        val net = ProxySelector.getDefault()
        // Every connection is routed through an HTTP proxy on local port 1, so the invite request
        // cannot reach the backend and the failure toast must appear.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // Restored in finally because ProxySelector's default is JVM-wide and would otherwise cut
        // off the network for later tests.
        try {
            redeem("2002")
            toastSoon("网络请求失败")
        } finally {
            ProxySelector.setDefault(net)
        }
    }

    /**
     * Returns the latest AlertDialog, but only while it is showing. crashDialog reuses it, since
     * the crash dialog is an AlertDialog too.
     */
    private fun updateDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun pushedUpdateDownloadsAndInstalls() {
        // The update is offered before launch, so the dialog comes from the start-up check rather
        // than from the drawer.
        BackendStandIn.offerUpdate("9.1", force = true)
        val a = TestApp.launchMain()
        TestApp.waitFor(what = "update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        // The positive button must enqueue exactly one DownloadManager request and show the
        // progress bar.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        assertEquals(View.VISIBLE, a.updateProgressBar.visibility)
        // The system's part: the request runs, then the file arrives.
        val req = shadowOf(dm.getRequest(a.downloadId))
        assertEquals("https://www.backend.example/download/app.apk", req.uri.toString())
        req.status = DownloadManager.STATUS_RUNNING
        // 50 of 200 bytes is 25 %, which must reach both the progress bar and the dialog's status
        // text.
        req.totalSize = 200
        req.bytesSoFar = 50
        TestApp.waitFor(what = "progress") { a.updateProgressBar.progress == 25 }
        assertEquals("正在下载... 25%", TestApp.views(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.startsWith("正在") }.text)
        // The APK body is fetched from the request's own URI and written to its destination, so
        // the file the install intent points at exists.
        val file = java.io.File(req.destination.path!!)
        file.parentFile!!.mkdirs()
        file.writeBytes(URL(req.uri.toString()).readBytes())
        req.bytesSoFar = 200
        req.status = DownloadManager.STATUS_SUCCESSFUL
        // The completion broadcast carries the activity's download id, which moves the flow on to
        // the install step.
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.downloadId))
        var install: Intent? = null
        TestApp.waitFor(what = "installer") {
            // Drains the started activities until one with ACTION_VIEW appears, skipping any
            // others started in between.
            install = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // The installer receives the file through a FileProvider content URI with the
        // package-archive MIME type, and by then the update dialog has been dismissed.
        assertEquals("content://ai.joymind.chat.fileprovider/downloads/update.apk", install!!.data.toString())
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun checkUpdateFromDrawer() {
        val a = TestApp.launchMain()
        // The same drawer item gives the up-to-date toast for an offer of 1.0 and the update
        // dialog for 1.0.1.
        BackendStandIn.offerUpdate("1.0")
        drawerItem(a, R.id.nav_check_update)
        toastSoon(a.getString(R.string.app_is_latest))
        BackendStandIn.offerUpdate("1.0.1")
        drawerItem(a, R.id.nav_check_update)
        TestApp.waitFor(what = "update dialog") { updateDialog() != null }
    }

    @Test
    fun aboutOverlayShowsAndLeaves() {
        val a = TestApp.launchMain()
        // Searched again on each call, so null means the overlay has removed itself from the root.
        fun overlay() = TestApp.views(a.root).filterIsInstance<AboutOverlay>().singleOrNull()
        drawerItem(a, R.id.nav_about)
        // The overlay's only button launches the rocket, which is added as the overlay's last
        // child at its natural width. The overlay then leaves on its own.
        TestApp.views(overlay()!!).filterIsInstance<Button>().single().performClick()
        val rocket = overlay()!!.let { it.getChildAt(it.childCount - 1) }
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, rocket.layoutParams.width)
        TestApp.waitFor(what = "overlay gone") { overlay() == null }
        drawerItem(a, R.id.nav_about)
        // Second way out: a tap on the overlay itself also dismisses it.
        overlay()!!.performClick()
        TestApp.waitFor(what = "overlay gone") { overlay() == null }
    }

    @Test
    fun logViewer() {
        // Built through Robolectric directly rather than launchMain, so that the controller can
        // recreate the activity later.
        TestApp.logIn()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        val log = TestApp.views(a.root).filterIsInstance<Button>().single { it.text == "LOG" }
        // Five taps on the LOG button open the viewer.
        repeat(5) { log.performClick() }
        TestApp.waitFor(what = "viewer") { a.logFragment?.isVisible == true }
        val v = a.logFragment!!.requireView()
        // An update check gives the log a line to show, so the list has a row to click.
        drawerItem(a, R.id.nav_check_update)
        val rows = v.findViewById<RecyclerView>(R.id.logRecyclerView)
        TestApp.waitFor(what = "status line") { rows.childCount > 0 }
        val row = rows.getChildAt(0) as TextView
        val cm = a.getSystemService(ClipboardManager::class.java)
        // A tap on a row copies that row's text. Copy all then copies text that contains it.
        row.performClick()
        assertEquals(row.text.toString(), cm.primaryClip!!.getItemAt(0).text.toString())
        v.findViewById<Button>(R.id.btnCopyAll).performClick()
        assertTrue(cm.primaryClip!!.getItemAt(0).text.contains(row.text))
        // Closing removes the fragment and clears the static isWindowVisible flag.
        v.findViewById<Button>(R.id.btnClose).performClick()
        idle()
        assertNull(a.logFragment)
        assertFalse(LogViewerFragment.isWindowVisible)
        // An open viewer is restored when the screen is recreated.
        repeat(5) { log.performClick() }
        TestApp.waitFor(what = "viewer again") { a.logFragment?.isVisible == true }
        // After recreate, the viewer is found again by its LogViewer tag in the new activity's
        // fragment manager.
        c.recreate()
        idle()
        assertTrue(c.get().supportFragmentManager.findFragmentByTag("LogViewer") is LogViewerFragment)
    }

    @Test
    fun crashDialog() {
        val a = TestApp.launchMain()
        val boom = IllegalStateException("boom")
        // The exception is thrown on a plain thread, and join waits until that thread has died.
        // The uncaught-exception path has therefore run before the wait begins.
        Thread { throw boom }.apply { start(); join() }
        TestApp.waitFor(what = "crash dialog") { updateDialog() != null }
        val d = updateDialog()!!
        // The positive button copies the stack trace, whose first line is the exception's class
        // and message.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("java.lang.IllegalStateException: boom"))
        // Shown again to reach the negative button, which dismisses the dialog and kills this
        // process. ShadowProcess records the kill instead of ending the JVM.
        d.show()
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(d.isShowing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun userGuideOncePerUser() {
        // Tooltips are added as separate windows, so the search covers every view the window
        // manager holds. It returns the text of the single visible tooltip, or null.
        fun tip(a: MainActivity) = Shadow.extract<ShadowWindowManagerImpl>(a.windowManager).views
            .flatMap { TestApp.views(it) }.filter { it.id == R.id.tooltipText && it.isShown }
            .map { (it as TextView).text.toString() }.singleOrNull()
        val a = TestApp.launchMain()
        val seen = mutableListOf<String>()
        // Each new tip is recorded once, in the order shown. The wait ends when three tips have
        // appeared and none is left on screen.
        TestApp.waitFor(20, "guide") {
            tip(a)?.let { if (seen.lastOrNull() != it) seen += it }
            seen.size == 3 && tip(a) == null
        }
        assertEquals(listOf("切换对讲/聊天模式", "长按说话 / 点击开始", "配置大模型和音色"), seen)
        val again = TestApp.launchMain()
        // Six seconds of looper time pass with no tooltip, showing that the guide does not repeat
        // for the same user.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertNull(tip(again))
        (again.userGuideManager as UserGuideManager).resetGuide()
        val reset = TestApp.launchMain()
        TestApp.waitFor(what = "guide after reset") { tip(reset) != null }
    }

    @Test
    fun configChangeRecolours() {
        TestApp.logIn()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        val day = (a.root.background as ColorDrawable).color
        RuntimeEnvironment.setQualifiers("+night")
        // The night qualifier is applied as a configuration change. The same activity instance
        // survives and recolours its root.
        c.configurationChange()
        assertEquals(a, c.get())
        val night = (a.root.background as ColorDrawable).color
        assertNotEquals(day, night)
        // The new background is the app_background colour resolved for night mode.
        assertEquals(ContextCompat.getColor(a, R.color.app_background), night)
    }

    @Test
    fun compareVersionsByNumericParts() {
        // Versions compare by numeric parts. 1.10 is newer than 1.9, missing parts count as zero
        // so 1.0 equals 1.0.0, and a part that is not a number, like x, compares as 0.
        assertTrue(MainActivity.compareVersions("1.0.1", "1.0") > 0)
        assertTrue(MainActivity.compareVersions("1.10", "1.9") > 0)
        assertTrue(MainActivity.compareVersions("1.9.9", "2") < 0)
        assertEquals(0, MainActivity.compareVersions("1.0", "1.0.0"))
        assertEquals(0, MainActivity.compareVersions("1.x", "1.0"))
    }

    @Test
    fun tapCounters() {
        val a = TestApp.launchMain()
        val log = TestApp.views(a.root).filterIsInstance<Button>().single { it.text == "LOG" }
        // Runs the looper first so a pending fragment transaction has been applied before the
        // lookup by tag.
        fun viewer() = idle().let { a.supportFragmentManager.findFragmentByTag("LogViewer") as LogViewerFragment? }
        // The LOG button needs five taps in a row. Thread.sleep passes real time, and after a 2.1
        // s pause the count starts again, so four taps plus four taps open nothing and the fifth
        // of a run does.
        repeat(4) { log.performClick() }
        Thread.sleep(2100)
        repeat(4) { log.performClick() }
        assertNull(viewer())
        log.performClick()
        assertTrue(viewer()!!.isVisible)
        viewer()!!.dismiss()
        // The root needs twenty taps, and a 1.1 s pause resets its count. So nineteen taps plus
        // nineteen open nothing, and the twentieth opens the viewer.
        repeat(19) { a.root.performClick() }
        Thread.sleep(1100)
        repeat(19) { a.root.performClick() }
        assertNull(viewer())
        a.root.performClick()
        val v = viewer()!!.requireView().findViewById<RecyclerView>(R.id.logRecyclerView)
        // A status change appears in the open viewer as a row ending in "Status: x".
        a.onStatusChanged("x")
        idle()
        assertTrue(TestApp.views(v).any { it is TextView && it.text.endsWith("Status: x") })
    }

    @Test
    fun downloadPollerBranches() {
        val a = TestApp.launchMain()
        val dm = a.getSystemService(DownloadManager::class.java)
        fun enqueue() = dm.enqueue(DownloadManager.Request(Uri.parse("https://www.backend.example/download/app.apk")))
        val calls = mutableListOf<Pair<Int, Int>>()
        // Moves the looper clock one second ahead, running any polls that fall due.
        fun tick() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000))
        // Size unknown: no report yet, still polling; then a quarter; then failure.
        val id = enqueue()
        val req = shadowOf(shadowOf(dm).getRequest(id))
        req.status = DownloadManager.STATUS_RUNNING
        req.totalSize = -1
        // The callback receives a percentage and a DownloadManager status. While the total size is
        // unknown (-1), nothing is reported and polling continues.
        a.startDownloadProgress(id) { p, s -> calls += p to s }
        idle()
        assertEquals(emptyList<Pair<Int, Int>>(), calls)
        // 100 of 400 bytes is reported as 25 with STATUS_RUNNING.
        req.totalSize = 400
        req.bytesSoFar = 100
        tick()
        assertEquals(listOf(25 to DownloadManager.STATUS_RUNNING), calls)
        // Failure reports 0 with STATUS_FAILED, shows the failure toast and hides the bar. The
        // next tick adds no call, so polling has stopped.
        req.status = DownloadManager.STATUS_FAILED
        tick()
        assertEquals(0 to DownloadManager.STATUS_FAILED, calls.last())
        assertEquals(a.getString(R.string.toast_update_download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.updateProgressBar.visibility)
        tick()
        assertEquals(2, calls.size)
        // Success: full bar, hidden 2 s later.
        val ok = enqueue()
        // A download that is already successful at the first poll reports 100 and keeps the bar
        // visible, then hides it after 2000 ms.
        shadowOf(shadowOf(dm).getRequest(ok)).status = DownloadManager.STATUS_SUCCESSFUL
        a.startDownloadProgress(ok) { p, s -> calls += p to s }
        idle()
        assertEquals(100 to DownloadManager.STATUS_SUCCESSFUL, calls.last())
        assertEquals(View.VISIBLE, a.updateProgressBar.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000))
        assertEquals(View.GONE, a.updateProgressBar.visibility)
        // A removed download, and a poller overtaken by a newer download, stop without a report.
        val gone = enqueue()
        a.startDownloadProgress(gone) { p, s -> calls += p to s }
        dm.remove(gone)
        idle()
        val old = enqueue()
        a.startDownloadProgress(old) { p, s -> calls += p to s }
        // Setting progressDownloadId to a newer download stops the older poller. calls stays at 3:
        // the two calls from the failure path plus the one from success.
        a.progressDownloadId = enqueue()
        tick()
        assertEquals(3, calls.size)
        assertEquals(View.GONE, a.updateProgressBar.visibility)
    }
}
