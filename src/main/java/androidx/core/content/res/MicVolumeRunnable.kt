package androidx.core.content.res

import com.example.chuanbao.MainActivity

/**
 * Posted by MainCallback kind 2 for each microphone volume reading. kind 1, the only one used,
 * hands the volume to the main screen's visualizer.
 */
class MicVolumeRunnable(
    private val activity: MainActivity,
    private val volume: Int,
    private val kind: Int
) : Runnable {
    override fun run() {
        activity.micVisualizer.updateVolume(volume.toFloat())
    }
}
