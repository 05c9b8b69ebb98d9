/*
 * Stores and reads the transport mode, "udp" or "kcp", in the shared "app_prefs" file, falling
 * back to UDP when nothing is stored or init was never called, and decides whether the audp path
 * applies.
 */
package com.example.chuanbao.network

import android.content.Context

object TransportPreference {
    const val PREF_NAME = "app_prefs"
    const val KEY = "transport_mode"

    const val UDP = "udp"
    const val KCP = "kcp"

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun currentMode(): String {
        return appContext
            ?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.getString(KEY, UDP)
            ?: UDP
    }

    fun setMode(context: Context, mode: String) {
        // Any value other than KCP is saved as UDP; keeping the context lets currentMode work even
        // without init.
        val normalized = if (mode == KCP) KCP else UDP
        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, normalized)
            .apply()
        appContext = context.applicationContext
    }

    fun prefersUdp(): Boolean = prefersUdp(currentMode())

    fun prefersUdp(mode: String?): Boolean = mode != KCP

    fun shouldUseAudp(mode: String?, proto: String, udpPort: Int, hasUdpChannel: Boolean): Boolean {
        // All four must hold: mode null, proto "audp", port 9000 and a channel give true; port 0
        // gives false.
        return prefersUdp(mode) &&
            proto == "audp" &&
            udpPort > 0 &&
            hasUdpChannel
    }
}
