/*
 * Builds a settings screen in code. It fills the screen first from settings cached in shared
 * preferences, then from a server fetch keyed by an MD5 of the device id, and posts edits back.
 * onCreate must build the views and set deviceHash before loadSettings, saveSettings or
 * clearMemory run, because those read the lateinit widgets and return early without the hash.
 * loadSettings rebuilds the two option lists behind the spinners, so a spinner position maps back
 * to an OptionItem whose value is sent on save. All three network calls are asynchronous and
 * return to the UI thread before touching views or showing toasts.
 */
package com.example.chuanbao

import app.actions.OptionItem
import app.actions.SettingsCallback
import app.actions.SettingsSaveClickListener
import ai.joymind.chat.R
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.network.NetworkClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class SettingsActivity : BaseActivity() {

    /**
     * One client serves the fetch, save and clear calls of this screen, and each activity instance
     * creates its own.
     */
    val httpClient = OkHttpClient()
    
    /**
     * Holds the MD5 of the device id, set in onCreate; it is both the path segment and the signing
     * input of every request, and save and clear do nothing while it is null.
     */
    var deviceHash: String? = null
    
    /**
     * These are assigned in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var llmSpinner: Spinner
    lateinit var voiceSpinner: Spinner
    lateinit var nicknameInput: EditText
    lateinit var promptInput: EditText
    lateinit var memorySwitch: Switch
    lateinit var speakerLockSwitch: Switch
    lateinit var clearMemoryButton: Button
    lateinit var saveButton: Button

    // 选项列表，用于处理 Spinner 与值的映射
    val llmOptions = mutableListOf<OptionItem>()
    val ttsOptions = mutableListOf<OptionItem>()

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Pushes a settings JSON into the widgets. Each option entry needs name plus model_name (LLM)
     * or voice (TTS); getString throws JSONException when one is missing, which the cache path in
     * onCreate swallows. A missing options array leaves that spinner with an empty adapter.
     */
    fun loadSettings(json: JSONObject) {
        // 加载 LLM
        llmOptions.clear()
        json.optJSONArray("llm_options")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                llmOptions.add(OptionItem(obj.getString("name"), obj.getString("model_name"), obj))
            }
        }
        // A fresh adapter is set on every call, so the spinner shows the rebuilt list and starts
        // from position 0 unless a match is selected below.
        llmSpinner.adapter = ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_dropdown_item, llmOptions)
        val currentLlm = json.optString("llm_model")
        // Example: options with values a, b, c and llm_model b give index 1 and select the second
        // entry; an absent llm_model reads as an empty string, usually matches nothing (-1), and
        // the spinner stays on the first entry.
        val llmIndex = llmOptions.indexOfFirst { it.value == currentLlm }
        if (llmIndex >= 0) {
            llmSpinner.setSelection(llmIndex)
        }

        // 加载 TTS
        ttsOptions.clear()
        json.optJSONArray("tts_options")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                ttsOptions.add(OptionItem(obj.getString("name"), obj.getString("voice"), obj))
            }
        }
        voiceSpinner.adapter = ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_dropdown_item, ttsOptions)
        val currentTts = json.optString("tts_voice")
        val ttsIndex = ttsOptions.indexOfFirst { it.value == currentTts }
        if (ttsIndex >= 0) {
            voiceSpinner.setSelection(ttsIndex)
        }

        // 其他字段
        nicknameInput.setText(json.optString("nickname"))
        promptInput.setText(json.optString("prompt"))
        // Both switches fall back to off when their keys are absent.
        memorySwitch.isChecked = json.optBoolean("memory_enabled", false)
        speakerLockSwitch.isChecked = json.optBoolean("speaker_lock_enabled", false)
    }

    /**
     * Builds the whole view tree in code, then loads cached settings synchronously and requests
     * fresh ones. The cache step runs after the widgets are assigned, since loadSettings writes
     * into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.settings_title)

        val scrollView = ScrollView(this)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values, and those below, are raw pixels, not dp.
            setPadding(50, 50, 50, 50)
        }
        scrollView.addView(container)

        // Local helper that appends a styled caption to the vertical container, above the control
        // added next.
        fun addLabel(text: String) {
            val tv = TextView(this).apply {
                this.text = text
                setPadding(0, 30, 0, 10)
                setTextColor(ContextCompat.getColor(this@apply.context, R.color.text_primary))
                textSize = 14f
            }
            container.addView(tv)
        }

        addLabel(getString(R.string.llm))
        // also keeps the Spinner as the property value while adding it to the container in the
        // same expression.
        llmSpinner = Spinner(this).also { container.addView(it) }

        addLabel(getString(R.string.voice))
        voiceSpinner = Spinner(this).also { container.addView(it) }

        addLabel(getString(R.string.nickname))
        nicknameInput = EditText(this).apply { 
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.text_primary))
        }
        container.addView(nicknameInput)

        addLabel(getString(R.string.prompt))
        promptInput = EditText(this).apply {
            minLines = 3
            maxLines = 10
            // Top gravity starts the multi-line prompt text at the top of the box instead of
            // centring it vertically.
            gravity = Gravity.TOP
            setTextColor(ContextCompat.getColor(this@apply.context, R.color.text_primary))
        }
        container.addView(promptInput)

        val memoryLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 40, 0, 10)
            gravity = Gravity.CENTER_VERTICAL
        }
        memoryLayout.addView(TextView(this).apply {
            text = getString(R.string.memory_enabled_label)
            setTextColor(ContextCompat.getColor(this@apply.context, R.color.text_primary))
            textSize = 14f
            // Zero width with weight 1 makes the label take all space left of the switch, which
            // pushes the switch to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        memorySwitch = Switch(this).apply {
            isChecked = false // 默认关闭
        }
        memoryLayout.addView(memorySwitch)
        container.addView(memoryLayout)

        val speakerLockLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 20, 0, 10)
            gravity = Gravity.CENTER_VERTICAL
        }
        speakerLockLayout.addView(TextView(this).apply {
            text = getString(R.string.speaker_lock_label)
            setTextColor(ContextCompat.getColor(this@apply.context, R.color.text_primary))
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        speakerLockSwitch = Switch(this).apply {
            isChecked = false // 默认为关闭
        }
        speakerLockLayout.addView(speakerLockSwitch)
        container.addView(speakerLockLayout)

        container.addView(TextView(this).apply {
            text = getString(R.string.speaker_lock_hint)
            setTextColor(ContextCompat.getColor(this@apply.context, R.color.text_primary))
            textSize = 12f
            setPadding(0, 0, 0, 10)
        })

        clearMemoryButton = Button(this).apply {
            text = getString(R.string.clear_memory)
            setBackgroundColor(Color.parseColor("#E53935"))
            setTextColor(Color.WHITE)
            setPadding(20, 20, 20, 20)
            setOnClickListener(SettingsSaveClickListener(this@SettingsActivity, 0))
        }
        val layoutClear = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 20, 0, 0)
        }
        layoutClear.addView(clearMemoryButton)
        container.addView(layoutClear)

        saveButton = Button(this).apply {
            text = getString(R.string.save)
            setOnClickListener(SettingsSaveClickListener(this@SettingsActivity, 1))
        }
        val layoutSave = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 60, 0, 0)
        }
        layoutSave.addView(saveButton)
        container.addView(layoutSave)
        
        // Lets the scroll content stretch to the full screen height when it is shorter than the
        // screen.
        scrollView.isFillViewport = true
        setContentView(scrollView)

        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        
        val deviceId = UserManager.getOrGenerateDeviceId()
        // The server identifies this device by the MD5 of the device id, not by the raw id.
        deviceHash = NetworkClient.getCalculatedMd5(deviceId)

        // --- 策略：先读缓存 ---
        val cachedSettings = prefs.getString("settings_cache", null)
        // The cached JSON shows the last known values before the network answers. A corrupt cache
        // is ignored, leaving the form empty until the fetch succeeds.
        if (cachedSettings != null) {
            try {
                loadSettings(JSONObject(cachedSettings))
            } catch (e: Exception) { /* 忽略解析错误 */ }
        }

        // --- 策略：后拉取最新 ---
        if (deviceHash != null) {
            // The signature is computed from the hash alone and sent beside it as a query
            // parameter.
            val sig = NetworkClient.calculateSignature(deviceHash!!)
            val url = "https://www.settings-host.example/api/user-config/$deviceHash?sig=$sig&client=web"
            val request = Request.Builder().url(url).build()
            // OkHttp runs these callbacks on a background thread, so all view work inside them is
            // wrapped in runOnUiThread.
            httpClient.newCall(request).enqueue(SettingsCallback(this, 1))
        } else {
            // Without a hash no fetch is made, so the form shows only cached values, if any.
            Toast.makeText(this, getString(R.string.no_uuid_found), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Collects the form into a JSON payload and posts it to the same config path used for loading.
     * A null spinner selection, as when its option list is empty, sends empty strings for that
     * value and label.
     */
    private fun saveSettings() {
        if (deviceHash == null) return
        
        val selectedLlm = llmSpinner.selectedItem as? OptionItem
        val selectedTts = voiceSpinner.selectedItem as? OptionItem
        
        val payload = JSONObject().apply {
            put("prompt", promptInput.text.toString())
            put("nickname", nicknameInput.text.toString())
            put("llm_model", selectedLlm?.value ?: "")
            put("llm_label", selectedLlm?.name ?: "")
            put("tts_voice", selectedTts?.value ?: "")
            put("tts_voice_label", selectedTts?.name ?: "")
            // These four flags are written with fixed values on every save; none is read from the
            // form.
            put("realtime_thinking", false) 
            put("realtime_knowledge", false)
            put("realtime_tools", false)
            put("autonomous_recall", true)
            // The single memory switch drives both brain_v1_active and vad_seg_enabled.
            put("brain_v1_active", memorySwitch.isChecked)
            put("vad_seg_enabled", memorySwitch.isChecked)
            put("speaker_lock_enabled", speakerLockSwitch.isChecked)
            put("device_hash", deviceHash)
        }
        
        val hash = deviceHash!!
        val sig = NetworkClient.calculateSignature(hash)
        
        val saveUrl = "https://www.settings-host.example/api/user-config/$hash?sig=$sig&client=web"
        
        val requestBody = payload.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder().url(saveUrl).post(requestBody).build()
        
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@SettingsActivity, getString(R.string.save_fail, e.message), Toast.LENGTH_SHORT).show() }
            }
            // On success the cache is overwritten with the payload that was sent, not with
            // anything from the reply. Non-2xx replies show no toast.
            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (response.isSuccessful) {
                    runOnUiThread { 
                        Toast.makeText(this@SettingsActivity, getString(R.string.save_success), Toast.LENGTH_SHORT).show()
                        // 保存成功后，更新本地缓存
                        getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("settings_cache", payload.toString()).apply()
                    }
                }
            }
        })
    }

    /**
     * Posts an empty body to the clear-memory path for this device. Success shows one toast, and
     * an HTTP error shows another with the status code.
     */
    private fun clearMemory() {
        if (deviceHash == null) return
        val hash = deviceHash!!
        
        val sig = NetworkClient.calculateSignature(hash)
        val url = "https://www.settings-host.example/api/user-config/$hash/clear-memory?sig=$sig&client=web"
        
        // OkHttp's post needs a body, so a zero-length one with no media type is supplied.
        val request = Request.Builder().url(url).post(ByteArray(0).toRequestBody(null)).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@SettingsActivity, getString(R.string.op_fail, e.message), Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (response.isSuccessful) {
                    runOnUiThread { Toast.makeText(this@SettingsActivity, getString(R.string.clear_success), Toast.LENGTH_SHORT).show() }
                } else {
                    runOnUiThread { Toast.makeText(this@SettingsActivity, getString(R.string.clear_failed, response.code), Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }
}
