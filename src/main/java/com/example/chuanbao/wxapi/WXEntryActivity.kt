/*
 * Receives WeChat SDK callbacks. Each incoming intent, at creation or on reuse, is passed to
 * IWXAPI.handleIntent with this activity as the handler. Only SendAuth responses are acted on.
 * Success broadcasts the authorization code inside the app, failures show a short toast, and the
 * activity finishes after every response.
 */
package com.example.chuanbao.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    private val WECHAT_APP_ID = "wx_PLACEHOLDER_APP_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false)
        
        try {
            // Exceptions from handleIntent are printed and swallowed instead of crashing the
            // activity.
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent)
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReq(req: BaseReq) {
        // 微信发送请求到第三方应用时的回调
    }

    override fun onResp(resp: BaseResp) {
        // 第三方向微信发送请求，微信处理完毕后返回给第三方的回调
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // The cast holds because only COMMAND_SENDAUTH responses reach this branch.
                    val code = (resp as SendAuth.Resp).code
                    
                    // 发送登录成功广播，携带授权 code
                    val intent = Intent("com.joymind.chat.WECHAT_LOGIN_SUCCESS")
                    intent.putExtra("code", code)
                    // setPackage limits delivery to this app's own receivers, so other apps never
                    // get the code.
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                    
                    // 这里直接关闭
                    finish()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Toast.makeText(this, "已取消微信授权", Toast.LENGTH_SHORT).show()
                }
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    Toast.makeText(this, "微信授权被拒绝", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(this, "微信授权失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Reached for every response type, including non-auth ones, so the activity always closes
        // after a response.
        finish()
    }
}
