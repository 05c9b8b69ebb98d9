/*
 * Wraps a phone-number one-tap auth helper as one shared instance per process. Construction sets
 * the SDK key, checks the environment and installs a portrait login page whose colours and
 * background follow the system night mode. Callers may call accelerateLoginPage first, then call
 * getLoginToken, which sends the token or null to its callback. Apart from one code that is
 * ignored, each outcome also closes the page. isChinaSim is a separate check on SIM readiness and
 * country.
 */
package com.example.chuanbao.manager

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.telephony.TelephonyManager
import android.util.Log
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet

/**
 * The constructor is private, so instances come only from getInstance, which hands in the
 * application context.
 */
class OneClickLoginManager private constructor(private val context: Context) {

    private var authHelper: PhoneNumberAuthHelper? = null

    init {
        authHelper = PhoneNumberAuthHelper.getInstance(context, null)

        // 配置 SDK 密钥
        authHelper?.setAuthSDKInfo("YOUR_AUTH_SDK_SECRET")

        // 检查环境
        authHelper?.checkEnvAvailable(2)

        // setupUI runs after setAuthSDKInfo and checkEnvAvailable, so the page layout is applied
        // to a helper that is already configured.
        setupUI()
    }

    // -- 自定义 UI 配置 --
    private fun setupUI() {
        // Only the UI_MODE_NIGHT_YES bits count as dark; an undefined night mode gets the light
        // styling.
        val isDarkMode = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES

        val bgDrawable = if (isDarkMode) "bg_page_dark" else "bg_page_light"
        val textColor = if (isDarkMode) Color.WHITE else Color.BLACK // White vs Black
        val subTextColor = if (isDarkMode) Color.LTGRAY else Color.GRAY // Gray
        // Vertical offsets rise in order (logo 50, slogan 150, number 180, button 300, privacy
        // 380, switch 480), which keeps the items stacked. The logo ends at 50+60=110, before the
        // slogan, and the button ends at 300+60=360, before the privacy line, so a changed height
        // or offset can overlap the next item.
        val uiConfig = AuthUIConfig.Builder()
            // Hide native nav bar
            .setNavHidden(true)
            .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

            // Page Background
            .setLightColor(!isDarkMode) // status bar icons color
            .setStatusBarColor(Color.TRANSPARENT)
            .setBottomNavColor(Color.TRANSPARENT)
            .setPageBackgroundPath(bgDrawable)
            
            // Logo
            .setLogoHidden(false)
            .setLogoImgPath("ic_login_banner")
            .setLogoWidth(240)
            .setLogoHeight(60) // Rectangular logo
            .setLogoOffsetY(50) // Move to top area
            
            // Slogan
            .setSloganHidden(false)
            .setSloganOffsetY(150)
            .setSloganTextColor(subTextColor)
            
            // Number
            .setNumFieldOffsetY(180)
            .setNumberColor(textColor)
            
            // Login Button
            .setLogBtnText("本机号码一键登录")
            .setLogBtnOffsetY(300)
            .setLogBtnBackgroundPath("shape_btn_accent")
            .setLogBtnTextColor(Color.WHITE)
            .setLogBtnHeight(60)
            .setLogBtnTextSize(18)
            
            // Privacy Checkbox
            .setPrivacyState(false) // Default unchecked
            .setCheckboxHidden(false)
            .setPrivacyOffsetY(380)
            .setAppPrivacyColor(Color.GRAY, Color.parseColor("#2196F3"))
            .setPrivacyBefore("已阅读并同意")
            .setPrivacyEnd("")
            .setVendorPrivacyPrefix("《")
            .setVendorPrivacySuffix("》")
            
            // Switch Account
            .setSwitchAccHidden(false)
            .setSwitchAccText("其他方式登录")
            .setSwitchOffsetY(480)
            .setSwitchAccTextColor(if (isDarkMode) Color.WHITE else Color.GRAY)
            
            .create()

        authHelper?.setAuthUIConfig(uiConfig)
    }

    fun accelerateLoginPage() {
        authHelper?.accelerateLoginPage(5000, null)
    }

    /**
     * The listener is set on the shared helper before the request starts, so it is in place when
     * results arrive.
     */
    fun getLoginToken(timeout: Int = 5000, callback: (String?) -> Unit) {
        // Set the listener for this request
        authHelper?.setAuthListener(object : TokenResultListener {
            override fun onTokenSuccess(result: String) {
                try {
                    val tokenRet = TokenRet.fromJson(result)
                    // Code "600000" passes the token and closes the page. Code "600001" does
                    // nothing, so the callback isn't called and the page stays open. Any other
                    // code sends null.
                    if ("600000" == tokenRet.code) {
                        callback(tokenRet.token)
                        authHelper?.quitLoginPage()
                    } else if ("600001" == tokenRet.code) {
                        // 忽略
                    } else {
                        Log.e("OneClickLogin", "Token Success but code: ${tokenRet.code}")
                        if (tokenRet.code != "600001") {
                             callback(null)
                             authHelper?.quitLoginPage()
                        }
                    }
                } catch (e: Exception) {
                    // JSON that can't be parsed is reported like a failure, with a null token and
                    // the page closed.
                    e.printStackTrace()
                    callback(null)
                    authHelper?.quitLoginPage()
                }
            }

            override fun onTokenFailed(result: String) {
                // The raw failure result is only logged; the callback gets null either way.
                Log.d("OneClickLogin", "onTokenFailed: $result")
                callback(null)
                authHelper?.quitLoginPage()
            }
        })

        authHelper?.getLoginToken(context, timeout)
    }

    companion object {
        @Volatile
        private var instance: OneClickLoginManager? = null

        fun getInstance(context: Context): OneClickLoginManager {
            // The first null check runs without a lock and the second runs under it, so racing
            // threads end up sharing one instance. The context passed on later calls is ignored.
            return instance ?: synchronized(this) {
                instance ?: OneClickLoginManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
        fun isChinaSim(context: Context): Boolean {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // A SIM that isn't ready returns false before its country is read.
                if (tm.simState != TelephonyManager.SIM_STATE_READY) {
                    return false
                }
                // A null ISO becomes an empty string, and lowercasing lets "CN" match.
                val countryIso = tm.simCountryIso?.lowercase() ?: ""
                return countryIso == "cn"
            } catch (e: Exception) {
                // Any exception here, from the service lookup or cast included, counts as not a
                // China SIM.
                Log.e("OneClickLogin", "Error checking SIM: ${e.message}")
                return false
            }
        }
    }
}
