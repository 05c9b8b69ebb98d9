package com.example.chuanbao.ui

import ai.joymind.chat.R
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.example.chuanbao.BaseActivity
import com.example.chuanbao.MainActivity
import com.example.chuanbao.manager.OneClickLoginManager
import com.example.chuanbao.manager.UserManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import util.ToastHelper

/**
 * The login screen, built in code. It offers the carrier's one-click login (only with a Chinese
 * SIM) and WeChat login. Either result, the carrier token or the WeChat code, goes to the backend in
 * one login call; a user id and token back are saved and MainActivity opens. Any failure shows a
 * toast and the screen stays.
 */
class LoginActivity : BaseActivity() {

    val httpClient = OkHttpClient()

    lateinit var wxApi: IWXAPI

    // Null when the SIM is not Chinese: the one-click button is not offered then.
    var oneClickButton: Button? = null
    lateinit var wechatButton: Button

    // WXEntryActivity sends WeChat's authorisation code here, restricted to this package.
    val wechatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getStringExtra("code") ?: return
            login(JSONObject().put("type", "wechat").put("code", code))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // saveUser does nothing until UserManager has its preferences.
        UserManager.init(this)

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpToPx(32), dpToPx(120), dpToPx(32), dpToPx(32))
            setBackgroundColor(ContextCompat.getColor(this@LoginActivity, R.color.app_surface))
        }
        container.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_login_banner)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(dpToPx(240), dpToPx(60)).apply {
                bottomMargin = dpToPx(80)
            }
        })

        if (OneClickLoginManager.isChinaSim(this)) {
            // Warming the carrier page up now makes the token request faster later.
            OneClickLoginManager.getInstance(this).accelerateLoginPage()
            oneClickButton = addButton(container, "本机号码一键登录").apply {
                setOnClickListener { oneClickLogin() }
            }
        }
        wechatButton = addButton(container, "微信登录").apply {
            setOnClickListener { wechatLogin() }
        }
        setContentView(container)

        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false)
        wxApi.registerApp(WECHAT_APP_ID)
        // Not exported: only this app (WXEntryActivity) sends the code.
        ContextCompat.registerReceiver(
            this,
            wechatReceiver,
            IntentFilter(ACTION_WECHAT_LOGIN_SUCCESS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(wechatReceiver)
    }

    private fun addButton(container: LinearLayout, label: String): Button {
        val button = Button(this).apply {
            text = label
            textSize = 18f
            isAllCaps = false
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56)).apply {
                topMargin = dpToPx(16)
            }
        }
        container.addView(button)
        return button
    }

    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun oneClickLogin() {
        // The callback may come on any thread; a null token means the carrier refused or failed.
        OneClickLoginManager.getInstance(this).getLoginToken { token ->
            runOnUiThread {
                if (token == null) {
                    ToastHelper.showToast(this, "一键登录失败，请使用其他方式登录")
                } else {
                    login(JSONObject().put("type", "one_click").put("token", token))
                }
            }
        }
    }

    fun wechatLogin() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The answer comes back through WXEntryActivity and wechatReceiver.
        if (!wxApi.sendReq(req)) {
            ToastHelper.showToast(this, "无法打开微信")
        }
    }

    /**
     * Sends {"type", "token"|"code"} to the backend. A reply with success and data saves the user
     * and opens the main screen; anything else shows the reply's message or a failure toast.
     */
    fun login(body: JSONObject) {
        val request = Request.Builder()
            .url(LOGIN_URL)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { ToastHelper.showToast(this@LoginActivity, "登录失败: ${e.message}") }
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.use {
                    try {
                        JSONObject(it.body?.string() ?: "")
                    } catch (e: Exception) {
                        null
                    }
                }
                runOnUiThread {
                    val data = json?.optJSONObject("data")
                    val userId = data?.optString("user_id").orEmpty()
                    if (json?.optBoolean("success") == true && data != null && userId.isNotEmpty()) {
                        // A missing or null phone keeps any stored number.
                        val phone = if (data.isNull("phone")) null else data.getString("phone")
                        UserManager.saveUser(userId, data.optString("token"), phone)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    } else {
                        val message = json?.optString("message").orEmpty().ifEmpty { "登录失败" }
                        ToastHelper.showToast(this@LoginActivity, message)
                    }
                }
            }
        })
    }

    companion object {
        const val LOGIN_URL = "https://www.backend.example/api/login"
        const val ACTION_WECHAT_LOGIN_SUCCESS = "com.joymind.chat.WECHAT_LOGIN_SUCCESS"

        // The same app id as WXEntryActivity's.
        const val WECHAT_APP_ID = "wx_PLACEHOLDER_APP_ID"
    }
}
