/*
 * Decides for each 512-sample, 16 kHz PCM frame whether it holds speech, using the Silero VAD ONNX
 * model. It also turns on the platform echo canceller and noise suppressor for the given audio
 * session when the device offers them. The constructor loads the model and builds the inference
 * session once. processCaptureStream then runs one inference per frame and carries the model's
 * recurrent state from call to call, so frames of one stream must arrive in order. resetState
 * clears that state, and release frees the effects and the ONNX objects.
 */
package com.example.chuanbao.media

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log

class AudioProcessor(
    context: Context,
    audioSessionId: Int
) {
    private val TAG = "AudioProcessor"

    // 系统自带的回声消除 (AEC) 和降噪 (NS)
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null

    // Silero VAD ONNX 相关
    private val ortEnv: OrtEnvironment
    private val ortSession: OrtSession
    
    // VAD 状态张量，初始化为 0
    // Shape: (2, 1, 128)
    private var vadState: Array<Array<FloatArray>> = Array(2) { Array(1) { FloatArray(128) } }
    /**
     * Sent to the model as the one-element int64 "sr" input on every call; 512 samples at this
     * rate is 32 ms.
     */
    private val sampleRate = 16000L
    
    // 判断人声活动的阈值 (0.0 - 1.0)
    private val vadThreshold = 0.5f

    init {
        ortEnv = OrtEnvironment.getEnvironment()
        
        // Uses one thread within and across operators, with all graph optimizations; the options
        // are needed only until createSession and are closed right after it.
        val sessionOptions = OrtSession.SessionOptions()
        sessionOptions.setIntraOpNumThreads(1)
        sessionOptions.setInterOpNumThreads(1)
        sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        
        // 从 assets 读取模型
        val assetManager = context.assets
        val inputStream = assetManager.open("silero_vad.onnx")
        // available() is only an estimate, so it merely sizes the first buffer (at least 8192
        // bytes); the loop below copies 8192-byte chunks until read returns -1 at end of stream.
        val buffer = java.io.ByteArrayOutputStream(Math.max(8192, inputStream.available()))
        val data = ByteArray(8192)
        var nRead: Int
        while (inputStream.read(data).also { nRead = it } >= 0) {
            buffer.write(data, 0, nRead)
        }
        val modelBytes = buffer.toByteArray()
        inputStream.close()

        ortSession = ortEnv.createSession(modelBytes, sessionOptions)
        sessionOptions.close()

        // 系统支持时启用 AEC 和 NS
        if (AcousticEchoCanceler.isAvailable()) {
            // Both effects attach to the audio session id passed in, so they act on the recorder
            // that owns that session; create may return null, hence the safe calls.
            aec = AcousticEchoCanceler.create(audioSessionId)
            aec?.enabled = true
        }

        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(audioSessionId)
            ns?.enabled = true
        }
    }

    /**
     * Silero VAD 输入尺寸：512 个采样 (16kHz 下 32ms)
     * 输入为 16 位 PCM 采样
     */
    fun processCaptureStream(pcm: ShortArray): Boolean {
        try {
            if (pcm.size != 512) {
                Log.w(TAG, "Expected 512 samples, got ${pcm.size}")
                return false
            }

            // 将 ShortArray 转换为 FloatArray 并归一化到 [-1.0, 1.0]
            val floatData = FloatArray(512)
            for (i in 0 until 512) {
                // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to about 0.99997, so
                // every sample lies within [-1, 1).
                floatData[i] = pcm[i] / 32768.0f
            }

            // 构造 ONNX 推理输入
            val inputTensor = OnnxTensor.createTensor(ortEnv, java.nio.FloatBuffer.wrap(floatData), longArrayOf(1, 512))
            
            // 把当前 vadState 扁平化为一维放入组装
            val flatState = FloatArray(2 * 1 * 128)
            var idx = 0
            // Copies in row-major order, with index = i*128 + k, so the flat buffer matches the
            // (2, 1, 128) shape given to the tensor below.
            for (i in 0..1) {
                for (j in 0..0) {
                    for (k in 0..127) {
                        flatState[idx++] = vadState[i][j][k]
                    }
                }
            }
            val stateTensor = OnnxTensor.createTensor(ortEnv, java.nio.FloatBuffer.wrap(flatState), longArrayOf(2, 1, 128))
            
            val srTensor = OnnxTensor.createTensor(ortEnv, java.nio.LongBuffer.wrap(longArrayOf(sampleRate)), longArrayOf(1))

            val nameTensorMap = mapOf(
                "input" to inputTensor,
                "state" to stateTensor,
                "sr" to srTensor
            )

            // Inputs are passed by name, but outputs are read by position: index 0 is the speech
            // probability and index 1 is the next state.
            val results = ortSession.run(nameTensorMap)

            // 获取 Output: [1, 1] 说话概率
            val probabilities = results.get(0).value as Array<FloatArray>
            val speakProb = probabilities[0][0]

            // 获取更新后的隐层状态
            // The returned state replaces the old one, so frames must arrive in order. Call
            // resetState() between unrelated streams.
            vadState = results.get(1).value as Array<Array<FloatArray>>

            inputTensor.close()
            stateTensor.close()
            srTensor.close()
            results.close()

            // The threshold is inclusive, so a probability of exactly 0.5 counts as speech.
            return speakProb >= vadThreshold

        } catch (e: Exception) {
            // Any failure, including a shape or cast mismatch, reports no speech; vadState keeps
            // its old value if the failure comes before the assignment above.
            Log.e(TAG, "Error in VAD inference: ${e.message}", e)
            return false
        }
    }

    fun release() {
        aec?.release()
        ns?.release()
        try {
            ortSession.close()
            ortEnv.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing ONNX", e)
        }
    }
    
    // 重置记忆状态
    fun resetState() {
        // Returns to the zero state used at construction, so the next frame is scored with no
        // memory of earlier audio.
        vadState = Array(2) { Array(1) { FloatArray(128) } }
    }
}
