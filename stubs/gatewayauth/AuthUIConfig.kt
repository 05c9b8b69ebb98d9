// A stand-in for the carrier one-click login SDK's login page style, which is not served; sign-in
// services are not rebuilt. The stand-in shows no page; the builder keeps the settings by name.
package com.mobile.auth.gatewayauth

/**
 * Each setter stores its argument under a fixed key, so a later call to the same setter overwrites
 * the earlier value. create copies the map, so later builder calls leave an already built config
 * unchanged. setAppPrivacyColor keeps its two colours as a list.
 */
class AuthUIConfig private constructor(internal val values: Map<String, Any>) {
    class Builder {
        private val values = LinkedHashMap<String, Any>()
        private fun put(key: String, value: Any) = apply { values[key] = value }

        fun setNavHidden(v: Boolean) = put("navHidden", v)
        fun setScreenOrientation(v: Int) = put("screenOrientation", v)
        fun setLightColor(v: Boolean) = put("lightColor", v)
        fun setStatusBarColor(v: Int) = put("statusBarColor", v)
        fun setBottomNavColor(v: Int) = put("bottomNavColor", v)
        fun setPageBackgroundPath(v: String) = put("pageBackgroundPath", v)
        fun setLogoHidden(v: Boolean) = put("logoHidden", v)
        fun setLogoImgPath(v: String) = put("logoImgPath", v)
        fun setLogoWidth(v: Int) = put("logoWidth", v)
        fun setLogoHeight(v: Int) = put("logoHeight", v)
        fun setLogoOffsetY(v: Int) = put("logoOffsetY", v)
        fun setSloganHidden(v: Boolean) = put("sloganHidden", v)
        fun setSloganOffsetY(v: Int) = put("sloganOffsetY", v)
        fun setSloganTextColor(v: Int) = put("sloganTextColor", v)
        fun setNumFieldOffsetY(v: Int) = put("numFieldOffsetY", v)
        fun setNumberColor(v: Int) = put("numberColor", v)
        fun setLogBtnText(v: String) = put("logBtnText", v)
        fun setLogBtnOffsetY(v: Int) = put("logBtnOffsetY", v)
        fun setLogBtnBackgroundPath(v: String) = put("logBtnBackgroundPath", v)
        fun setLogBtnTextColor(v: Int) = put("logBtnTextColor", v)
        fun setLogBtnHeight(v: Int) = put("logBtnHeight", v)
        fun setLogBtnTextSize(v: Int) = put("logBtnTextSize", v)
        fun setPrivacyState(v: Boolean) = put("privacyState", v)
        fun setCheckboxHidden(v: Boolean) = put("checkboxHidden", v)
        fun setPrivacyOffsetY(v: Int) = put("privacyOffsetY", v)
        fun setAppPrivacyColor(base: Int, protocol: Int) = put("appPrivacyColor", listOf(base, protocol))
        fun setPrivacyBefore(v: String) = put("privacyBefore", v)
        fun setPrivacyEnd(v: String) = put("privacyEnd", v)
        fun setVendorPrivacyPrefix(v: String) = put("vendorPrivacyPrefix", v)
        fun setVendorPrivacySuffix(v: String) = put("vendorPrivacySuffix", v)
        fun setSwitchAccHidden(v: Boolean) = put("switchAccHidden", v)
        fun setSwitchAccText(v: String) = put("switchAccText", v)
        fun setSwitchOffsetY(v: Int) = put("switchOffsetY", v)
        fun setSwitchAccTextColor(v: Int) = put("switchAccTextColor", v)
        fun create() = AuthUIConfig(values.toMap())
    }
}
