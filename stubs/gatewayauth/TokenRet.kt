// A stand-in for the carrier one-click login SDK's result model, which is not served; sign-in
// services are not rebuilt. The JSON the stand-in's listeners receive: {"code","msg","token"}.
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(var code: String?, var msg: String?, var token: String?) {
    fun toJson(): String = JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString()

    companion object {
        @JvmStatic
        fun fromJson(json: String): TokenRet = JSONObject(json).let {
            TokenRet(it.optString("code"), it.optString("msg"), if (it.has("token")) it.getString("token") else null)
        }
    }
}
