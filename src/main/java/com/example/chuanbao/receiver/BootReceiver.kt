/*
 * On boot completion, starts FloatingWindowService as a foreground service, but only if the
 * "auto_start" flag in "app_prefs" is true; otherwise it does nothing.
 */
package com.example.chuanbao.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.chuanbao.service.FloatingWindowService

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

            // 核心逻辑守卫：
            // 必须检查系统开机自启（auto_start）开关是否开启
            val isAutoStartEnabled = sharedPreferences.getBoolean("auto_start", false)

            if (isAutoStartEnabled) {
                // 只有当开启自启时，才启动悬浮球服务
                val serviceIntent = Intent(context, FloatingWindowService::class.java)
                // A foreground start obliges the service to call startForeground soon;
                // FloatingWindowService does so in onCreate.
                context.startForegroundService(serviceIntent)
            }
            // 如果 isAutoStartEnabled 为 false，则什么都不做，悬浮窗保持关闭状态
        }
    }
}
