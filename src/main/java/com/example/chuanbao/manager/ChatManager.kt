/*
 * Holds one NetworkClient and one AudioHelper for the whole process, shared between the activity
 * and a floating overlay. initBackground builds both when they are not already held. It wires
 * network text and audio events, plus audio volume, sentence and playback-end events, to whichever
 * floating listener is set when each event fires. setInstances lets another owner swap in its own
 * pair and releases any replaced ones, while clearInstances only drops the references. The PTT
 * flag is volatile so that writes on one thread are visible to reads on others.
 */
package com.example.chuanbao.manager

import android.content.Context
import android.util.Log
import com.example.chuanbao.media.AudioHelper
import com.example.chuanbao.network.NetworkClient

object ChatManager {

    private var _networkClient: NetworkClient? = null
    fun getNetworkClient(): NetworkClient? = _networkClient
    private var _audioHelper: AudioHelper? = null
    fun getAudioHelper(): AudioHelper? = _audioHelper

    interface MainActivityPttCallback {
        fun onFloatingPttDown()
        fun onFloatingPttUp(isCancelled: Boolean)
    }

    interface FloatingEventListener {
        fun onFloatingTextData(isUser: Boolean, text: String, talkId: Int, sentenceIndex: Int)
        fun onFloatingAudioData(data: ByteArray, talkId: Int)
        fun onFloatingAudioEnd(errorCode: Int, talkId: Int)
        fun onFloatingVolumeUpdate(level: Int)
        fun onFloatingPlaybackEnd()
        fun onFloatingSentenceStart(sentenceIndex: Int, talkId: Int)
    }
    private var floatingListener: FloatingEventListener? = null

    private var mainActivityPttCallback: MainActivityPttCallback? = null

    fun setFloatingListener(floatingListener: FloatingEventListener?) { this.floatingListener = floatingListener }
    fun getFloatingListener(): FloatingEventListener? = floatingListener

    @Volatile
    private var isFloatingPttActive: Boolean = false
    fun isFloatingPttActive(): Boolean = isFloatingPttActive
    fun setFloatingPttActive(isFloatingPttActive: Boolean) { this.isFloatingPttActive = isFloatingPttActive }

    /**
     * Both instances must be held; initBackground checks this to avoid building them twice.
     */
    fun isInitialized(): Boolean = _networkClient != null && _audioHelper != null

    /**
     * Does nothing while both instances are held. The device is registered first, and the
     * connection opens only if initDevice reports success; a failed init leaves the client created
     * but unconnected.
     */
    fun initBackground(context: Context) {
        if (isInitialized()) return
        UserManager.init(context)
        // 创建 headless listener：不操作界面，仅记录日志或更新悬浮窗
        val client = NetworkClient(object : NetworkClient.EventListener {
            // Each callback reads floatingListener at event time, so setting or clearing it later
            // redirects or mutes events without rebuilding the client.
            override fun onTextData(isUser: Boolean, text: String, talkId: Int, state: Int) { floatingListener?.onFloatingTextData(isUser, text, talkId, state) }
            override fun onAudioData(opusData: ByteArray, talkId: Int) { floatingListener?.onFloatingAudioData(opusData, talkId) }
            override fun onAudioEnd(errorCode: Int, talkId: Int) { floatingListener?.onFloatingAudioEnd(errorCode, talkId) }
            override fun onIntentReceived(intent: String, talkId: Int) {}
            override fun onProtocolError(msg: String) { Log.e("ChatManager", "Headless Protocol Error: $msg") }
            override fun onFirmwareUpdate(firmwareJson: String) {}
            override fun onStatusChanged(status: String) {}
            override fun onReasoningData(content: String, talkId: Int) {}
            override fun onSuggestionsReceived(suggestions: List<String>, talkId: Int) {}
            override fun onInterruption() {}
            override fun onSessionExpired() {}
            // Fades out current playback and empties the queue once the fade completes, so queued
            // audio does not continue after the barge-in.
            override fun onBargeInConfirmed(talkId: Int) {
                // 后台也淡出并关掉 TTS
                _audioHelper?.fadeOutAndStop { _audioHelper?.clearQueue() }
            }
            override fun onTalkIdChanged(talkId: Int) {}
        })
        _networkClient = client
        // Encoded microphone audio from the helper is passed directly to the client.
        val helper = AudioHelper(context) { opus -> client.sendAudio(opus) }
        helper.addVolumeListener { volume -> floatingListener?.onFloatingVolumeUpdate(volume) }
        helper.sentenceListener = { sentenceIndex, talkId -> floatingListener?.onFloatingSentenceStart(sentenceIndex, talkId) }
        helper.onPlaybackEnd = {
            // sendPlaybackFinished runs on a new thread, so the thread that fires the playback-end
            // callback is not blocked by it.
            Thread { client.sendPlaybackFinished() }.start()
            // 播放结束也通知悬浮窗
            floatingListener?.onFloatingPlaybackEnd()
        }
        _audioHelper = helper

        val deviceId = UserManager.getOrGenerateDeviceId()
        client.initDevice(deviceId) { success, _ -> if (success) client.connect(deviceId) }
    }

    /**
     * An existing instance that differs from the new one is disconnected or released first;
     * passing the same instance again keeps it. Only a volume listener is wired here, and only to a
     * helper not already held; sentence and playback-end routing is not set up by this method.
     */
    fun setInstances(networkClient: NetworkClient, audioHelper: AudioHelper) {
        val held = _audioHelper === audioHelper
        if (_networkClient != null && _networkClient !== networkClient) { _networkClient?.disconnect() }
        if (_audioHelper != null && _audioHelper !== audioHelper) { _audioHelper?.release() }
        _networkClient = networkClient
        _audioHelper = audioHelper

        if (!held) audioHelper.addVolumeListener { volume -> floatingListener?.onFloatingVolumeUpdate(volume) }
    }

    fun setMainActivityPttCallback(mainActivityPttCallback: MainActivityPttCallback?) { this.mainActivityPttCallback = mainActivityPttCallback }
    fun getMainActivityPttCallback(): MainActivityPttCallback? = mainActivityPttCallback

    /**
     * Drops the held references and the floating listener without disconnecting or releasing
     * anything. isInitialized then returns false, so a later initBackground builds new instances.
     */
    fun clearInstances() {
        _networkClient = null
        _audioHelper = null
        floatingListener = null
    }
}
