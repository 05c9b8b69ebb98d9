package app.actions

import android.content.SharedPreferences
import com.example.chuanbao.MainActivity

class DeviceMd5Callback(
    private val preferences: SharedPreferences,
    private val activity: MainActivity,
    private val deviceId: String
) : (Boolean, String?) -> Unit {
    /**
     * Only a success with a non-null md5 stores it, updates the client cache and reconnects using
     * deviceId. Otherwise nothing changes.
     */
    override operator fun invoke(ok: Boolean, newMd5: String?) {
        if (ok && newMd5 != null) {
            preferences.edit().putString("device_md5", newMd5).apply()
            activity.networkClient.setCachedMd5(newMd5)
            activity.networkClient.connect(deviceId)
        }
    }
}
