// A stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), which is not
// served; sign-in services are not rebuilt. Only the members OneClickLoginManager calls. It
// answers as the carrier would from this device's state: with the SIM ready and a line number
// (TelephonyManager.getLine1Number), getLoginToken reports code "600000" and the token
// "stub-token:<line number>"; otherwise it reports failure. No login page is shown. Callbacks are
// posted to the main looper.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.model.TokenRet

interface TokenResultListener {
    fun onTokenSuccess(result: String)
    fun onTokenFailed(result: String)
}

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String)
    fun onTokenFailed(vendor: String, ret: String)
}

class PhoneNumberAuthHelper private constructor(
    private val context: Context,
    private var listener: TokenResultListener?,
) {
    private val main = Handler(Looper.getMainLooper())
    private var secret: String? = null
    private var uiConfig: AuthUIConfig? = null

    fun setAuthSDKInfo(secret: String) { this.secret = secret }

    fun setAuthListener(listener: TokenResultListener?) { this.listener = listener }

    fun setAuthUIConfig(config: AuthUIConfig) { uiConfig = config }

    /** Reports to the token listener whether this device can sign in through its carrier. */
    fun checkEnvAvailable(type: Int) {
        report(envFailure() ?: TokenRet("600024", "终端支持认证", null))
    }

    /** Fetches the number ahead of the login page; the outcome goes to listener. */
    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener?) {
        val ret = token(context)
        if (listener != null) main.post {
            if (ret.code == SUCCESS) listener.onTokenSuccess(VENDOR) else listener.onTokenFailed(VENDOR, ret.toJson())
        }
    }

    fun getLoginToken(context: Context, timeout: Int) {
        report(token(context))
    }

    /** The stand-in shows no login page, so there is none to close. */
    fun quitLoginPage() {}

    private fun report(ret: TokenRet) {
        val l = listener ?: return
        val json = ret.toJson()
        main.post { if (ret.code == SUCCESS || ret.code == "600024") l.onTokenSuccess(json) else l.onTokenFailed(json) }
    }

    private fun token(c: Context): TokenRet {
        envFailure()?.let { return it }
        val number = try {
            telephony(c)?.line1Number
        } catch (_: SecurityException) {
            null
        }
        return if (number.isNullOrEmpty()) TokenRet("600011", "获取token失败", null)
        else TokenRet(SUCCESS, "获取token成功", "stub-token:$number")
    }

    private fun envFailure(): TokenRet? = when {
        secret.isNullOrEmpty() -> TokenRet("600017", "AppID、Appkey解析失败", null)
        telephony(context)?.simState != TelephonyManager.SIM_STATE_READY -> TokenRet("600007", "未检测到sim卡", null)
        else -> null
    }

    private fun telephony(c: Context) = c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    companion object {
        private const val VENDOR = "stub"
        private const val SUCCESS = "600000"

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            PhoneNumberAuthHelper(context.applicationContext ?: context, listener)
    }
}
