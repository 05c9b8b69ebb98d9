/*
 * Captures 16 kHz mono microphone audio, encodes it to Opus and hands each frame to
 * onAudioEncoded, and separately decodes queued 24 kHz Opus packets and plays them through an
 * AudioTrack. Recording and playback each run on their own background thread. Each thread holds
 * its own recorder or track and ends when its flag is cleared or a newer start has replaced that
 * object; stopRecord and stopPlayer only clear flags. In realtime mode every 512-sample capture
 * frame goes through an AudioProcessor speech check that drives a speaking/silence state machine,
 * and speech heard while AI audio is active ducks playback and raises onInterruption. The
 * @Synchronized start/stop methods and the threads' final clean-up share the helper's own monitor.
 */
package com.example.chuanbao.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread
import kotlin.math.max

class AudioHelper(
    private val context: Context,
    private val onAudioEncoded: (ByteArray) -> Unit
) {
    private val TAG = "AudioHelper"
    private val SAMPLE_RATE_IN = 16000
    private val SAMPLE_RATE_OUT = 24000
    /**
     * 960 samples at 16 kHz make each encoded Opus frame 60 ms long. This is not a multiple of
     * VAD_FRAME_SIZE, so capture frames are gathered in accumBuffer before encoding.
     */
    private val FRAME_SIZE_IN = 960
    private val VAD_FRAME_SIZE = 512
    private val CHANNELS = 1
    @Volatile private var isRecording = false
    @Volatile private var isPlaying = false
    /**
     * Set by queueAudio and cleared by an end-flag packet or clearQueue. The capture thread reads
     * it to choose between onInterruption and onSpeechStart.
     */
    @Volatile private var isAiSpeaking = false
    @Volatile private var isDucked  = false
    // Set while a transient focus loss holds the track paused; only regaining focus resumes it.
    @Volatile private var isFocusPaused = false
    /**
     * Copied from startRecord's argument. The capture thread runs the speech check only while this
     * is true and an AudioProcessor exists.
     */
    private var isRealtimeModeActive: Boolean = false

    // 音频焦点管理
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null
    private val focusLock = Object()

    /**
     * A duckable loss drops the track to 0.2 volume and a transient loss pauses it, both only
     * while playing; a permanent loss stops the player. Regaining focus clears the pause and
     * restores full volume, unless duckPlayback holds the track, which then waits for
     * unduckPlayback.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { if (isPlaying) { audioTrack?.setVolume(0.2f) } }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { if (isPlaying) { isFocusPaused = true; audioTrack?.pause() } }
            AudioManager.AUDIOFOCUS_LOSS -> { stopPlayer() }
            AudioManager.AUDIOFOCUS_GAIN -> { isFocusPaused = false; if (isPlaying && !isDucked) { applyTrackVolume(1.0f); audioTrack?.play() } }

        }
    }
    /**
     * onInterruption, onSpeechStart, onVadEnd and onDebug are called on the capture thread.
     * onPlaybackEnd and sentenceListener are called on the player thread.
     */
    var onInterruption: (() -> Unit)? = null
    var onSpeechStart: (() -> Unit)? = null

    var onVadEnd: (() -> Unit)? = null
    var onPlaybackEnd: (() -> Unit)? = null
    var onDebug: ((String) -> Unit)? = null

    private var audioProcessor: AudioProcessor? = null
    private val encoder = OpusEncoder(SAMPLE_RATE_IN, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP)
    private val decoder = OpusDecoder(SAMPLE_RATE_OUT, CHANNELS)

    /**
     * Filled by queueAudio and drained by the player thread's take(). Empty packets only wake that
     * thread and are skipped, and a held packet is pushed back at the head.
     */
    private val playQueue = LinkedBlockingDeque<AudioPacket>()
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var audioTrack: AudioTrack? = null
    private val encoderLock = Object()
    /**
     * Set by clearQueue. The player thread drops the next packet it takes and clears the flag
     * there; while the flag is set it also stops writing a half-played packet.
     */
    @Volatile private var interruptPlayback = false

    private val volumeListeners = CopyOnWriteArrayList<(Int) -> Unit>()
    private val SILENCE_THRESHOLD_FRAMES = 22 // 22 个 VAD 帧（512 采样 @16kHz，约 32ms/帧），约 0.7 秒静音

    /**
     * Counts consecutive non-speech VAD frames after speech began; any speech frame resets it to
     * 0.
     */
    private var silenceFrameCount = 0
    private var isSpeaking = false

    var sentenceListener: ((Int, Int) -> Unit)? = null
    /**
     * Last sentence id reported to sentenceListener. -1 means none, so the next sentence is
     * reported even if its id repeats an earlier one.
     */
    @Volatile private var currentSentenceId: Int = -1

    init {
        // 32 kbps with the voice signal hint, applied once for the life of this encoder;
        // resetState calls later do not repeat this setup.
        encoder.setBitrate(32000)
        encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
    }

    /**
     * Uses the request built by the latest requestAudioFocus; before any request there is nothing
     * to abandon.
     */
    private fun abandonAudioFocus() {
        try {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest!!)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error abandoning audio focus", e)
        }
    }

    private fun applyTrackVolume(volume: Float) {
        // Clamps into 0..1, so 1.3 becomes 1.0 and -0.5 becomes 0; a rejected setVolume is logged
        // instead of thrown.
        val clamped = when {
            volume < 0f -> 0f
            volume > 1f -> 1f
            else -> volume
        }

        try {
            audioTrack?.setVolume(clamped)
        } catch (e: Exception) {
            Log.e(TAG, "applyTrackVolume failed", e)
        }
    }

    fun addVolumeListener(listener: (Int) -> Unit) {
        volumeListeners.add(listener)
    }

    /**
     * Discards all queued audio and the decoder's state so the next talk starts clean. Clearing
     * isDucked lets the player thread take again. The empty packet wakes a blocked take() so
     * interruptPlayback is consumed at once, and the player thread's play check later resumes the
     * paused, muted track at full volume.
     */
    fun clearQueue() {
        isDucked = false
        interruptPlayback = true
        playQueue.clear()
        synchronized(decoder) { decoder.resetState() }
        currentSentenceId = -1

        // 放入一个空包，唤醒播放线程中阻塞的 take()
        playQueue.offer(AudioPacket(ByteArray(0), -1))

        if (isPlaying) {
            try {
                audioTrack?.setVolume(0f)
                audioTrack?.pause()
                audioTrack?.flush()
            } catch (e: Exception) {
                Log.e(TAG, "Error flushing audio track", e)
            }
        }
        isAiSpeaking = false
    }

    fun duckPlayback() {
        // The track is paused and the player thread stops taking packets, so queued audio waits
        // rather than being dropped until unduckPlayback or clearQueue.
        if (!isDucked) {
            isDucked = true
            try { applyTrackVolume(0f); audioTrack?.pause() } catch (e: Exception) { Log.e(TAG, "duckPlayback failed", e) }
        }
    }

    fun fadeOutAndStop(then: () -> Unit) {
        then.invoke()
    }

    /**
     * Plays packets on a separate thread with its own track and decoder, leaving the main queue
     * and decoder state untouched, and asks for no audio focus. The finally block stops and
     * releases the track even if building or decoding fails.
     */
    fun playDebugAudio(packets: List<ByteArray>) {
        if (packets.isEmpty()) return
        Thread {
            var track: AudioTrack? = null
            try {
                val minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_OUT, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE_OUT)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(java.lang.Math.max(minBufferSize, 8192))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                track.play()
                // 5760 samples cap one decoded packet at 240 ms of 24 kHz mono audio.
                val pcmBuffer = ShortArray(5760 * CHANNELS)
                val tempDecoder = OpusDecoder(SAMPLE_RATE_OUT, CHANNELS)
                for (data in packets) {
                    var len = 0
                    // A packet that fails to decode leaves len at 0 and is skipped, so the
                    // remaining packets still play.
                    try { len = tempDecoder.decode(data, 0, data.size, pcmBuffer, 0, 5760, false) } catch (e: Exception) { Log.e(TAG, "Debug Decode Error", e) }
                    if (len > 0) track.write(pcmBuffer, 0, len)
                }
            } catch (e: Exception) { Log.e(TAG, "Play Debug Audio Failed", e) }
            finally { try { track?.stop(); track?.release() } catch (e: Exception) {} }
        }.start()
    }

    fun queueAudio(opusData: ByteArray, talkId: Int = -1) {
        // Marks AI audio as active before the packet is even queued, so speech detected from now
        // on counts as an interruption.
        isAiSpeaking = true
        try {
            if (opusData.size > 2) {
                // The first two bytes are a big-endian sentence id, for example 0x01 0x2C gives
                // 300. The rest is the Opus payload.
                val sentenceId = ((opusData[0].toInt() and 0xFF) shl 8) or
                        (opusData[1].toInt() and 0xFF)
                val opusPayload = opusData.copyOfRange(2, opusData.size)
                playQueue.offer(AudioPacket(opusPayload, sentenceId, talkId))
            } else if (opusData.size == 2) {
                // 这是一个只有两字节 id 的结束标志包
                val sentenceId = ((opusData[0].toInt() and 0xFF) shl 8) or
                        (opusData[1].toInt() and 0xFF)
                // A packet of exactly two bytes carries only that id and becomes an end marker
                // for the talk.
                playQueue.offer(AudioPacket(ByteArray(0), sentenceId, talkId, true))
            } else {
                // Packets of 0 or 1 byte have no sentence id header and are queued as-is with
                // sentence id -1.
                playQueue.offer(AudioPacket(opusData, -1, talkId))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error queuing audio", e)
        }
    }

    fun release() { audioProcessor?.release() }

    fun removeVolumeListener(listener: (Int) -> Unit) {
        volumeListeners.remove(listener)
    }

    /**
     * Returns the speech state machine to not-speaking with a zero silence count, so the next
     * speech frame is treated as a new start.
     */
    fun resetVadState() {
        audioProcessor?.resetState()
        silenceFrameCount = 0
        isSpeaking = false
    }

    private fun requestAudioFocus(): Boolean {
        try {
            val playbackAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            // Asks for transient focus and accepts a delayed grant. A delayed grant does not
            // return GRANTED, so it is reported as failure here, although the listener may still
            // receive AUDIOFOCUS_GAIN later.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()

            val result = audioManager.requestAudioFocus(focusRequest!!)
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting audio focus", e)
            return false
        }
    }

    private fun shortArrayToByteArray(samples: ShortArray): ByteArray {
        val bytes = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            bytes[i * 2] = (samples[i].toInt() and 0xFF).toByte()
            bytes[i * 2 + 1] = ((samples[i].toInt() shr 8) and 0xFF).toByte()
        }
        return bytes
    }

    @Synchronized
    fun startPlayer() {
        // A second call while playing does nothing. Focus failure is only logged, and playback
        // starts without focus.
        if (isPlaying) return

        if (!requestAudioFocus()) {
             Log.w(TAG, "Audio Focus request failed, but attempting to play anyway...")
        }

        val minBufferSize = AudioTrack.getMinBufferSize(
            SAMPLE_RATE_OUT,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        try {
            val builder = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE_OUT)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(java.lang.Math.max(minBufferSize, 8192))
                .setTransferMode(AudioTrack.MODE_STREAM)

            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)

            audioTrack = builder.build()

            audioTrack?.play()
            isDucked = false
            isFocusPaused = false
            applyTrackVolume(1f)
            // isPlaying is set only after the track is built and started; a build failure returns
            // before any thread is started.
            isPlaying = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start AudioTrack", e)
            return
        }

        // Inside this lambda, this is the AudioHelper, so the final synchronized(this) shares the
        // lock of the @Synchronized start and stop methods.
        thread {
            val pcmBuffer = ShortArray(5760)
            var currentPlayingTalkId = -1
            // This loop's own track: a loop left over from a stopPlayer ends once a newer
            // startPlayer has made another one.
            val track = audioTrack
            
            while (isPlaying && audioTrack === track) {
                try {
                    // 被 Ducked 时不从队列拿数据
                    if (isDucked || isFocusPaused) {
                        // Polls every 15 ms instead of blocking in take(), so a held packet is
                        // never pulled from the queue.
                        try { Thread.sleep(15) } catch (e: Exception) {}
                        continue
                    }

                    // Blocks until queueAudio, clearQueue or stopPlayer offers a packet.
                    val packet = playQueue.take()

                    // The packet taken right after clearQueue is dropped, whichever one it is, and
                    // the flag is cleared for later packets.
                    if (interruptPlayback) {
                        interruptPlayback = false
                        continue
                    }

                    // 拿到包后，如果在这个极短窗口刚好被外部要求 Ducked，放回队列
                    // A focus loss that came while take() was waiting holds the packet the same way.
                    if (isDucked || isFocusPaused) {
                        // Put back at the head, so it still plays before the later packets.
                        playQueue.offerFirst(packet) // 归还给未来播放
                        continue
                    }

                    // 确保在写入前 AudioTrack 已经播放
                    if (!isFocusPaused && (audioTrack == null || audioTrack?.playState != AudioTrack.PLAYSTATE_PLAYING)) {
                        try {
                            audioTrack?.play()
                            applyTrackVolume(1f)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error resuming AudioTrack in loop", e)
                        }
                    }

                    // An end marker reports the end of a talk and clears isAiSpeaking, so later
                    // speech starts a turn instead of interrupting.
                    if (packet.isEndFlag) {
                        onPlaybackEnd?.invoke()
                        isAiSpeaking = false
                        continue
                    }
                    
                    // Empty payloads come from clearQueue and stopPlayer wake-ups, or from a
                    // 0-byte queueAudio call, and carry no audio.
                    if (packet.opusData.size == 0) continue
                    
                    // A new talk id resets the sentence id, so sentence 1 of talk 5 is reported
                    // even if talk 4 ended on sentence 1.
                    if (packet.talkId != currentPlayingTalkId) {
                        currentPlayingTalkId = packet.talkId
                        currentSentenceId = -1
                    }

                    if (packet.sentenceId != -1 && packet.sentenceId != currentSentenceId) {
                        currentSentenceId = packet.sentenceId
                        sentenceListener?.invoke(currentSentenceId, currentPlayingTalkId)
                    }

                    try {
                        // The decoder lock keeps clearQueue's resetState from running in the
                        // middle of a decode.
                        val decodedSize = synchronized(decoder) { decoder.decode(packet.opusData, 0, packet.opusData.size, pcmBuffer, 0, 5760, false) }
                        
                        if (decodedSize > 0) {
                            var offset = 0
                            // write may accept only part of the samples. For example, 2880 decoded
                            // samples written as 2000 then 880 leave offset at 2880 and end the
                            // loop. A write of 0 backs off 5 ms before retrying, and a negative
                            // error code drops the rest of the packet.
                            while (offset < decodedSize) {
                                // 长音频循环写入逻辑，每次检查中途打断
                                if (interruptPlayback) break
                                val written = audioTrack?.write(pcmBuffer, offset, decodedSize - offset) ?: -1
                                if (written < 0) { Log.e(TAG, "AudioTrack write error: $written"); break }
                                if (written == 0) { try { Thread.sleep(5) } catch (e: Exception) {} }
                                offset += written
                            }
                        }
                    } catch (d: Throwable) {
                        // Decode failures drop the packet and reset the decoder, so the next
                        // packet starts from fresh state.
                        Log.e(TAG, "Opus decode error: ${d.message}. Resetting decoder.")
                        decoder.resetState()
                    }

                } catch (e: Throwable) {
                     // Errors are logged only while playback is on; any error is caught so the
                     // loop keeps serving the queue.
                     if (isPlaying) Log.e(TAG, "Error in player loop", e)
                }
            }
            
            // The track is released only after the loop exits, so stopPlayer just clears the flag
            // and wakes take(). A newer player's track and flag are left alone.
            try { track?.stop(); track?.release() } catch (e: Exception) {}
            synchronized(this) { if (audioTrack === track) { audioTrack = null; isPlaying = false } }
        }
    }

    @Synchronized
    fun startRecord(isRealtimeModeActive:Boolean = false) {
        // A second call while recording does nothing.
        if (isRecording) return
        this.isRealtimeModeActive = isRealtimeModeActive
        // Realtime mode stops the player as stopPlayer does.
        if (isRealtimeModeActive) {
            stopPlayer()
        }

        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // At least 960 × 20 = 19200 bytes of capture buffer.
        val bufferSizeInBytes = max(minBufferSize, FRAME_SIZE_IN * 20)

        try {
            // The VOICE_COMMUNICATION source is tried first, and MIC is the fallback. If neither
            // initializes, the method returns with isRecording false and no thread is started.
            audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE_IN, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes)
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) { audioRecord?.release(); throw IllegalStateException("AudioRecord (VOICE_COMMUNICATION) failed to initialize") }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to init AudioRecord with VOICE_COMMUNICATION, trying MIC", e)
            try {
                audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes)
                if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) { audioRecord?.release(); throw IllegalStateException("AudioRecord (MIC) failed to initialize") }
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to init AudioRecord with MIC", e2)
                isRecording = false
                return
            }
        }
        
        isRecording = true


        if (isRealtimeModeActive) {
            // The processor is tied to this recorder's session id; if it fails to build, recording
            // goes on without the speech check.
            try { audioProcessor = AudioProcessor(context, audioRecord?.audioSessionId ?: 0) } catch (e: Exception) { Log.e(TAG, "Failed to init AudioProcessor", e) }
        }

        synchronized(encoderLock) {
            // The encoder is reset so the new recording does not continue the previous one's
            // encoder state.
            encoder.resetState()
        }
        
        // This thread's own recorder: a thread left over from a stopRecord ends once a newer
        // startRecord has made another one.
        val record = audioRecord
        thread {
            // If recording cannot start, the recorder is released and the thread ends before
            // reading.
            try { record?.startRecording() } catch (e: Exception) { Log.e(TAG, "Error starting recording", e); isRecording = false; record?.release(); return@thread }

            val vadBuffer = ShortArray(VAD_FRAME_SIZE)
            val accumBuffer = ShortArray(VAD_FRAME_SIZE + FRAME_SIZE_IN)
            var accumOffset = 0
            val opusBuffer = ByteArray(4096)

            while (isRecording && audioRecord === record) {
                val readCount = record?.read(vadBuffer, 0, VAD_FRAME_SIZE) ?: 0
                // Short or failed reads are skipped, and their samples are discarded.
                if (readCount != VAD_FRAME_SIZE) continue

                try {
                    // Peak absolute amplitude scaled to about 0..100, for example a peak of 16384
                    // gives 16384 / 327 = 50; every frame reports this, in any mode.
                    val maxAmp = vadBuffer.take(readCount).maxOfOrNull { kotlin.math.abs(it.toInt()) } ?: 0
                    val volume = (maxAmp / 327.0).toInt()
                    volumeListeners.forEach { it.invoke(volume) }

                    if (this.isRealtimeModeActive && audioProcessor != null) {
                        val isSpeechInFrame = audioProcessor?.processCaptureStream(vadBuffer) ?: false
                        onDebug?.invoke("VAD:${if (isSpeechInFrame) "✓" else "✗"} spk:${isSpeaking} play:${isAiSpeaking}")

                        if (isSpeechInFrame) {
                            // Only the first speech frame after silence raises a callback; later
                            // speech frames just reset the silence count.
                            if (!isSpeaking) {
                                isSpeaking = true
                                silenceFrameCount = 0
                                onDebug?.invoke("🎤 SPEECH START!")

                                if (isAiSpeaking) {
                                    duckPlayback();
                                    onInterruption?.invoke()
                                } else { onSpeechStart?.invoke() }
                            } else { silenceFrameCount = 0 }
                        } else {
                            if (isSpeaking) {
                                // onVadEnd fires only after SILENCE_THRESHOLD_FRAMES silent frames
                                // in a row following speech.
                                silenceFrameCount++
                                if (silenceFrameCount >= SILENCE_THRESHOLD_FRAMES) {
                                    isSpeaking = false; silenceFrameCount = 0
                                    onVadEnd?.invoke()
                                }
                            }
                        }
                    }

                    // Frames accumulate in 512-sample steps. For example 512 samples are held,
                    // then 1024 gives one 960-sample frame with 64 left over, then 576, then 1088
                    // gives another frame with 128 left over. The buffer of 1472 samples always
                    // has room for one more 512-sample read.
                    System.arraycopy(vadBuffer, 0, accumBuffer, accumOffset, VAD_FRAME_SIZE)
                    accumOffset += VAD_FRAME_SIZE

                    while (accumOffset >= FRAME_SIZE_IN) {
                        val encodedLen = synchronized(encoderLock) {
                            // Rechecked under the lock, so a stopRecord or newer startRecord that
                            // reset the encoder is not followed by an encode from this old thread;
                            // the result is then 0 and nothing is sent.
                            if (isRecording && audioRecord === record) {
                                encoder.encode(accumBuffer, 0, FRAME_SIZE_IN, opusBuffer, 0, opusBuffer.size)
                            } else 0
                        }

                        if (encodedLen > 0) {
                             // opusBuffer is reused for every frame, so the callback gets its own
                             // copy of just the encoded bytes.
                             onAudioEncoded.invoke(opusBuffer.copyOf(encodedLen))
                        }

                        val remaining = accumOffset - FRAME_SIZE_IN
                        if (remaining > 0) System.arraycopy(accumBuffer, FRAME_SIZE_IN, accumBuffer, 0, remaining)
                        // Leftover samples are moved to the front of accumBuffer, and accumOffset
                        // becomes their count.
                        accumOffset = remaining
                    }
                } catch (e: Throwable) { Log.e(TAG, "Encode error", e) }
            }
            // The thread stops and releases its own recorder. It clears the shared field only if
            // no newer startRecord has replaced it.
            try { record?.stop(); record?.release() } catch (e: Exception) {}
            synchronized(this) { if (audioRecord === record) audioRecord = null }
        }
    }
    
    @Synchronized
    fun stopPlayer() { isPlaying = false; abandonAudioFocus(); playQueue.offer(AudioPacket(ByteArray(0), -1)) }
    @Synchronized
    fun stopRecord() { isRecording = false; synchronized(encoderLock) { encoder.resetState() } }
    /**
     * Only undoes a duckPlayback. It restores full volume and resumes the track when a player is
     * running, and the player thread then starts taking held packets again.
     */
    fun unduckPlayback() { 
        if (isDucked) { 
            isDucked = false; 
            try { 
                if (isPlaying) { 
                    applyTrackVolume(1f); 
                    audioTrack?.play() 
                } 
            } catch (e: Exception) { Log.e(TAG, "unduckPlayback failed", e) } 
        }
    }
}
