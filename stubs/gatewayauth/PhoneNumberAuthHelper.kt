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
    var authUIConfig: AuthUIConfig? = null
        private set

    fun setAuthSDKInfo(secret: String) { this.secret = secret }

    fun setAuthListener(listener: TokenResultListener?) { this.listener = listener }

    fun setAuthUIConfig(config: AuthUIConfig) { authUIConfig = config }

    /** Reports to the token listener whether this device can sign in by its carrier. */
    fun checkEnvAvailable(type: Int) {
        val ret = envFailure() ?: TokenRet("600024", "终端支持认证", null)
        report(ret)
    }

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener?) {
        val fail = envFailure() ?: lineNumber(context).let { if (it.isNullOrEmpty()) TokenRet(FAIL_TOKEN, "获取token失败", null) else null }
        if (listener != null) main.post {
            if (fail == null) listener.onTokenSuccess(VENDOR) else listener.onTokenFailed(VENDOR, fail.toJson())
        }
    }

    fun getLoginToken(context: Context, timeout: Int) {
        val number = lineNumber(context)
        val ret = envFailure()
            ?: if (number.isNullOrEmpty()) TokenRet(FAIL_TOKEN, "获取token失败", null)
            else TokenRet("600000", "获取token成功", "stub-token:$number")
        report(ret)
    }

    /** The stand-in shows no login page, so there is none to close. */
    fun quitLoginPage() {}

    private fun report(ret: TokenRet) {
        val l = listener ?: return
        val json = ret.toJson()
        main.post { if (ret.code == "600000" || ret.code == "600024") l.onTokenSuccess(json) else l.onTokenFailed(json) }
    }

    private fun envFailure(): TokenRet? = when {
        secret.isNullOrEmpty() -> TokenRet("600017", "AppID、Appkey解析失败", null)
        telephony(context)?.simState != TelephonyManager.SIM_STATE_READY -> TokenRet("600007", "未检测到sim卡", null)
        else -> null
    }

    private fun telephony(c: Context) = c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    private fun lineNumber(c: Context): String? = try {
        telephony(c)?.line1Number
    } catch (_: SecurityException) {
        null
    }

    companion object {
        private const val VENDOR = "stub"
        private const val FAIL_TOKEN = "600011"

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            PhoneNumberAuthHelper(context.applicationContext ?: context, listener)
    }
}
