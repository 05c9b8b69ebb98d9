/*
 * Runs LoginActivity's two login paths against BackendStandIn. The first is a one-click phone
 * login, which depends on a SIM set up through the TelephonyManager shadow. The second is a WeChat
 * authorisation whose answers are delivered as intents to WXEntryActivity. A success shows as the
 * login screen finishing, MainActivity being started, and the stored user id matching the
 * backend's last login event.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.TextView
import com.example.chuanbao.manager.OneClickLoginManager
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.ui.LoginActivity
import com.example.chuanbao.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        BackendStandIn.start()
        // The manager is a process singleton holding the first test's application.
        OneClickLoginManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Controllers of every login screen this test opened, kept so that tearDown can destroy them.
     */
    private val opened = ArrayList<org.robolectric.android.controller.ActivityController<LoginActivity>>()

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().also { opened += it }.get()

    /** Destroyed here, a later test's app-wide night-mode change does not recreate them. */
    @After
    fun tearDown() = opened.forEach { it.destroy() }

    /**
     * Sets up a ready SIM with country cn and the given line number, and grants READ_PHONE_STATE
     * so the number can be read.
     */
    private fun sim(number: String?) {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setSimState(TelephonyManager.SIM_STATE_READY)
        tm.setSimCountryIso("cn")
        tm.setLine1Number(number)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /** Started activities (WeChat's own stub activity among them) until MainActivity. */
    private fun mainStarted(): Boolean = generateSequence { shadowOf(app).nextStartedActivity }
        .any { it.component?.className == MainActivity::class.java.name }

    @Test
    fun phoneLogin() {
        sim("13912345678")
        val login = open()
        login.oneClickButton!!.performClick()
        TestApp.waitFor(what = "login") { login.isFinishing }
        assertTrue(mainStarted())
        // UserManager must hold the user id from the backend's last login event, and the drawer
        // header of a new main screen shows the device id.
        val event = BackendStandIn.events("login").last()
        assertEquals(event.fields["user_id"], UserManager.getUserId())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val header = main.window.decorView.findViewById<TextView>(R.id.tv_user_id)
        assertEquals("ID: ${UserManager.getOrGenerateDeviceId()}", header.text.toString())
        // Disconnected so the client does not keep running past the test.
        main.networkClient.disconnect()
    }

    @Test
    fun phoneLoginWithoutNumberFails() {
        // A SIM without a number makes one-click login fail with a toast, and the login screen
        // stays open.
        sim(null)
        val login = open()
        login.oneClickButton!!.performClick()
        TestApp.waitFor(what = "toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("一键登录失败，请使用其他方式登录", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
    }

    /**
     * Builds the intent that delivers a SendAuth response to WXEntryActivity. It carries the
     * response's bundle plus the sender package, the SDK version, and an MD5 hex checksum over
     * part of those values and a fixed suffix, passed as bytes.
     */
    private fun wechatAnswer(resp: SendAuth.Resp): Intent {
        val pkg = "com.tencent.mm"
        val sdk = 671088640
        val sum = MessageDigest.getInstance("MD5").digest(("" + sdk + pkg + "mMcShCsTr").substring(1, 9).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return Intent(app, WXEntryActivity::class.java).putExtras(android.os.Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", pkg).putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_checksum", sum.toByteArray())
    }

    @Test
    fun wechatLogin() {
        val login = open()
        // The cancel answer shows a toast and finishes only the entry activity. The answer with
        // ERR_OK and a code completes the login.
        login.wechatButton.performClick()
        val cancel = Robolectric.buildActivity(WXEntryActivity::class.java,
            wechatAnswer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })).setup().get()
        assertEquals("已取消微信授权", ShadowToast.getTextOfLatestToast())
        assertTrue(cancel.isFinishing)
        assertFalse(login.isFinishing)
        Robolectric.buildActivity(WXEntryActivity::class.java,
            wechatAnswer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" })).setup()
        TestApp.waitFor(what = "login") { login.isFinishing }
        assertTrue(mainStarted())
        assertEquals(BackendStandIn.events("login").last().fields["user_id"], UserManager.getUserId())
    }
}
