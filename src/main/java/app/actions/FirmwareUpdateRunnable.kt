/*
 * Runs in one of two modes, fixed by which public constructor is used. The (jsonStr, activity)
 * constructor builds kind 0, which parses update info and shows the update dialog only when the
 * offered version compares newer than the installed one. The (activity, message) constructor
 * builds kind 1, which writes an error line into the current holder's system text. Both take a
 * MainActivity and a String, so only the argument order tells the two constructors apart.
 */
package app.actions

import android.util.Log
import com.example.chuanbao.MainActivity
import org.json.JSONObject

class FirmwareUpdateRunnable private constructor(
    val kind: Int,
    val activity: MainActivity,
    val message: String
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> { // check the update info against the installed version
                var versionName = ""
                var downloadUrl = ""
                var description = ""
                var isForce = false
                try {
                    val root = JSONObject(message)
                    versionName = root.optString("version", "")
                    downloadUrl = root.optString("url", "")
                    description = root.optString("desc", "")
                    // The desc key is preferred, then description, then a fixed default text.
                    if (description.isEmpty()) {
                        description = root.optString("description", "发现新版本，请更新")
                    }
                    isForce = root.optBoolean("force", false)
                    // Both version and url must be non-empty; if either is missing, nothing is
                    // shown and nothing is logged.
                    if (versionName.length > 0 && downloadUrl.length > 0) {
                        // compare versions
                        var currentVersion: String? = "1.0"
                        try {
                            currentVersion = activity.packageManager.getPackageInfo(
                                activity.packageName,
                                0
                            ).versionName
                        } catch (e: Exception) {
                            // keep the default version
                        }
                        val comparison = MainActivity.compareVersions(versionName, currentVersion!!)
                        // Only a positive comparison shows the dialog; an equal or older offered
                        // version is ignored.
                        if (comparison > 0) {
                            activity.showUpdateDialog(
                                versionName,
                                description,
                                downloadUrl,
                                isForce
                            )
                        }
                    }
                } catch (t: Exception) {
                    // Parse errors and any exception from the version comparison end here, and no
                    // dialog is shown.
                    Log.e("MainActivity", "Failed to parse firmware update info", t)
                }
            }
            else -> { // show the error in the system text line
                // If no holder is bound or it has no system text view, the message is dropped.
                activity.scrollHolder?.txtSystem?.text = "Err: $message"
            }
        }
    }

    // error display
    constructor(activity: MainActivity, message: String) : this(1, activity, message)

    // update info check
    constructor(jsonStr: String, activity: MainActivity) : this(0, activity, jsonStr)
}
