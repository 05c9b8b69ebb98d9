/*
 * Runs one of two actions for MainActivity, chosen by which constructor built it: a toast that may
 * trigger the celebration view, or the start of a conversation that moves audio packets into
 * activity.audioQueue. The constructor sets kind and the matching payload, and run dispatches on
 * kind.
 */
package app.actions

import com.example.chuanbao.MainActivity
import util.ToastHelper

class MainActivityTask2 : java.lang.Runnable {
    /**
     * Set to 0 by the toast constructor and 1 by the audio one; run treats any value other than 0
     * as the audio path.
     */
    private val kind: Int
    private val activity: MainActivity
    private val flag: Boolean
    /**
     * Holds a String when kind is 0 and the audio Ref when kind is 1; run casts it back, so kind
     * and payload must stay paired as the constructors set them.
     */
    private val payload: java.io.Serializable

    constructor(activity: MainActivity, msg: String, success: Boolean) {
        this.kind = 0
        this.activity = activity
        this.payload = msg
        this.flag = success
    }

    constructor(activity: MainActivity, restart: Boolean, audioRef: kotlin.jvm.internal.Ref.ObjectRef<List<ByteArray>>) {
        this.kind = 1
        this.activity = activity
        this.flag = restart
        this.payload = audioRef
    }

    override fun run() {
        when (kind) {
            0 -> {
                ToastHelper.show(activity, payload as String)
                if (flag) {
                    activity.celebrationView?.bringToFront()
                    activity.celebrationView?.startCelebration()
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val audioRef = payload as kotlin.jvm.internal.Ref.ObjectRef<List<ByteArray>>
                // The second argument is the inverse of the restart flag, so restart = true passes
                // false.
                activity.networkClient.startConversation(false, flag.not())
                // Packets from audioRef are queued before anything buffered in pendingQueue, each
                // tagged with the talk id read when it is offered.
                audioRef.element.forEach { packetData ->
                    activity.audioQueue.offer(AudioPacket(packetData, activity.currentTalkId))
                }
                // Copy, enqueue, clear and the pttHeld update happen under one lock, so code that
                // also synchronizes on pendingQueue cannot add a packet between the copy and the
                // clear and lose it.
                synchronized(activity.pendingQueue) {
                    val buffered = activity.pendingQueue.toList()
                    if (buffered.isNotEmpty()) {
                        buffered.forEach { packetData ->
                            activity.audioQueue.offer(AudioPacket(packetData, activity.currentTalkId))
                        }
                    }
                    activity.pendingQueue.clear()
                    activity.pttHeld = true
                }
                activity.runOnUiThread(TalkButtonRunnable(flag, activity, 1))
            }
        }
    }
}
