/*
 * Builds the interface settings screen entirely in code: a scroll view holding a vertical list of
 * sections for theme, font, floating window and transport protocol, plus a save button. onCreate
 * creates the widgets, attaches listener objects from app.actions that receive this activity, or a
 * preferences object, together with an integer argument, then hands the tree to setContentView.
 * Only after that does it load the saved values from "app_prefs" into the controls. The widget
 * fields are public, so code outside this class can reach them. onActivityResult handles request
 * code 1001 by re-checking overlay permission.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.actions.FloatingSwitchListener
import app.actions.FontCheckListener
import app.actions.SaveSettingsClickListener
import app.actions.SettingsRadioListener
import app.actions.StringPair
import com.example.chuanbao.network.TransportPreference
import util.ToastHelper

/**
 * 界面设置页面 (Interface Settings Activity)
 * 
 * 提供界面相关的个性化配置，包括：
 * 1. 主题模式：支持跟随系统、浅色、深色三种模式。
 * 2. 字体设置：支持系统预设字体（默认、衬线、无衬线、等宽）和自定义字体文件。
 * 3. 桌面悬浮窗：开启/关闭悬浮窗功能、开机自启及其位置调整。
 * 4. 传输协议：切换底层网络传输协议（UDP 或 KCP）。
 */
class InterfaceSettingsActivity : BaseActivity() {

    /**
     * Its items are StringPair objects; the saved theme is matched against each item's second
     * value.
     */
    lateinit var spinnerTheme: Spinner
    lateinit var radioGroupFont: RadioGroup
    lateinit var btnSave: Button
    lateinit var switchFloating: Switch
    lateinit var radioGroupFloatingPos: RadioGroup
    lateinit var txtCurrentFile: TextView
    /**
     * Starts null and nothing in this class assigns it, so any value comes from code outside it.
     */
    var pendingFontUri: Uri? = null

    /**
     * 添加段落标题辅助方法
     */
    fun addSectionHeader(layout: LinearLayout, title: String) {
        val header = TextView(this).apply {
            text = title
            setPadding(0, 40, 0, 10)
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
        }
        layout.addView(header)
    }

    /**
     * 处理悬浮窗权限申请的返回结果。
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1001 is handled. The result code is ignored, and
        // Settings.canDrawOverlays is queried directly instead.
        if (requestCode == 1001) {
            if (Settings.canDrawOverlays(this)) {
                // If the state actually changes, setting isChecked fires the switch's
                // FloatingSwitchListener, as if the user had turned it on.
                switchFloating.isChecked = true
            } else {
                ToastHelper.show(this, "权限被拒绝，无法开启悬浮窗")
            }
        }
    }

    /**
     * 初始化 UI。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // BaseActivity.onCreate applies the saved night mode before any view here is created.
        super.onCreate(savedInstanceState)
        
        // 设置标题栏文字
        title = getString(R.string.interface_settings_title)

        // 1. 创建根 ScrollView，保证内容超出屏幕时可以滚动
        val scrollView = ScrollView(this)

        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 50, 50, 50)

        }

        scrollView.addView(rootLayout)

        // 2. 主题模式配置区域
        val themeOptions: List<StringPair>
        // themeOptions is declared outside the apply block and assigned inside it, so it is still
        // in scope for the index lookup at the end of onCreate.
        rootLayout.apply {
            addSectionHeader(this, getString(R.string.theme_mode))
            spinnerTheme = Spinner(context)
            themeOptions = listOf(
                StringPair(getString(R.string.theme_follow_system), "follow_system"),
                StringPair(getString(R.string.theme_light), "light"),
                StringPair(getString(R.string.theme_dark), "dark")
            )
            // This constructor uses the dropdown item layout for both the closed spinner and its
            // open list.
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, themeOptions)
            spinnerTheme.adapter = adapter
            addView(spinnerTheme)
        }

        // 3. 字体设置区域
        rootLayout.apply {
            addSectionHeader(this, getString(R.string.font_settings))

            // 实时预览标签
            val previewTv = TextView(context).apply {
                text = getString(R.string.preview_text)
                textSize = 18f
                setPadding(20, 20, 20, 20)
                setBackgroundResource(android.R.drawable.editbox_background)
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            }
            addView(previewTv)

            // 系统字体单选组
            radioGroupFont = RadioGroup(context).apply {
                orientation = RadioGroup.VERTICAL
                setPadding(0, 30, 0, 30)
            }
            // Each pair is value then label; the value becomes the button tag, which is later
            // compared with the saved "font_mode".
            val fonts = listOf(
                Pair("default", getString(R.string.font_default)),
                Pair("serif", getString(R.string.font_serif)),
                Pair("sans", getString(R.string.font_sans)),
                Pair("monospace", getString(R.string.font_monospace))
            )
            for ((value, label) in fonts) {
                val rb = RadioButton(context).apply {
                    text = label
                    tag = value
                    // The cast cannot fail, because tag was set to a String on the line above.
                    setOnCheckedChangeListener(FontCheckListener(this@InterfaceSettingsActivity, tag as String))
                }
                radioGroupFont.addView(rb)
            }
            addView(radioGroupFont)

            // 自定义字体导入区域
            val btnSelectFont = Button(context).apply {
                text = getString(R.string.select_system_font)
                // The same listener class serves the save button below, with 1 instead of 0.
                setOnClickListener(SaveSettingsClickListener(this@InterfaceSettingsActivity, 0))
            }
            txtCurrentFile = TextView(context).apply {
                setPadding(10, 10, 10, 10)
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            }
            val fontChooserLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 20, 0, 0)
                addView(btnSelectFont)
                addView(txtCurrentFile)
            }
            addView(fontChooserLayout)
        }

        // 分隔线
        val divider = View(this)
        // Sizes are converted from dp; for example, at density 2.0 the line is 2 px tall, with a
        // 48 px top margin and a 16 px bottom margin.
        val dividerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (1 * resources.displayMetrics.density).toInt()
        ).apply {
            setMargins(0, (24 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt())
        }
        divider.layoutParams = dividerParams
        divider.setBackgroundColor(ContextCompat.getColor(this, R.color.divider))
        rootLayout.addView(divider)

        // 4. 桌面悬浮窗配置区域
        rootLayout.apply {
            addSectionHeader(this, "桌面悬浮窗")

            switchFloating = Switch(context).apply {
                text = "开启悬浮对讲功能"
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                // The saved state is applied before the listener is attached, so loading it does
                // not fire FloatingSwitchListener.
                isChecked = getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("floating_enabled", false)
                setOnCheckedChangeListener(FloatingSwitchListener(this@InterfaceSettingsActivity, 0))
            }
            addView(switchFloating)

            val switchAutoStart = Switch(context).apply {
                text = "开机自启"
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                val autoStartPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
                isChecked = autoStartPrefs.getBoolean("auto_start", false)
                // This switch's listener gets the preferences object rather than the activity,
                // with 1 as its integer argument.
                setOnCheckedChangeListener(FloatingSwitchListener(autoStartPrefs, 1))
            }
            addView(switchAutoStart)

            radioGroupFloatingPos = RadioGroup(context).apply {
                orientation = RadioGroup.HORIZONTAL
                setPadding(0, 20, 0, 20)
            }
            val rbLeft = RadioButton(context).apply { text = "左下角"; tag = "left" }
            val rbRight = RadioButton(context).apply { text = "右下角"; tag = "right" }
            radioGroupFloatingPos.addView(rbLeft)
            radioGroupFloatingPos.addView(rbRight)

            val pos = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("floating_pos", "left")
            // Any value other than "right", including a missing key, checks the left option. The
            // group listener is attached only afterwards, so this initial check fires no callback.
            if (pos == "right") rbRight.isChecked = true else rbLeft.isChecked = true

            radioGroupFloatingPos.setOnCheckedChangeListener(SettingsRadioListener(this@InterfaceSettingsActivity, 0))
            addView(radioGroupFloatingPos)
        }

        // 分隔线
        val divider2 = View(this)
        divider2.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (1 * resources.displayMetrics.density).toInt()
        ).apply {
            setMargins(0, (24 * resources.displayMetrics.density).toInt(), 0, (8 * resources.displayMetrics.density).toInt())
        }
        divider2.setBackgroundColor(ContextCompat.getColor(this, R.color.divider))
        rootLayout.addView(divider2)

        // 5. 传输协议区域
        rootLayout.apply {
            addSectionHeader(this, getString(R.string.transport_protocol))

            val transportGroup = RadioGroup(context).apply {
                orientation = RadioGroup.VERTICAL
                setPadding(0, 10, 0, 10)
            }

            val rbUdp = RadioButton(context).apply {
                text = getString(R.string.transport_udp)
                tag = "udp"
            }
            val rbKcp = RadioButton(context).apply {
                text = getString(R.string.transport_kcp)
                tag = "kcp"
            }

            transportGroup.addView(rbUdp)
            transportGroup.addView(rbKcp)

            // As with the position group, the initial selection is made before the group listener
            // is attached.
            if (TransportPreference.currentMode() == "kcp") {
                rbKcp.isChecked = true
            } else {
                rbUdp.isChecked = true
            }

            transportGroup.setOnCheckedChangeListener(SettingsRadioListener(this@InterfaceSettingsActivity, 1))
            addView(transportGroup)
            
            val hint = TextView(context).apply {
                text = getString(R.string.transport_protocol_hint)
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                textSize = 12f
                setPadding(0, 0, 0, 10)
            }
            addView(hint)
        }

        // 保存按钮
        btnSave = Button(this).apply {
            text = getString(R.string.save)
            setOnClickListener(SaveSettingsClickListener(this@InterfaceSettingsActivity, 1))
        }
        rootLayout.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 60, 0, 0)
                addView(btnSave)
            }
        )

        // BaseActivity's setContentView(View) override posts the chosen font for this tree. The
        // saved values are loaded only after this call.
        setContentView(scrollView)

        // 初始化加载当前配置
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val currentTheme = prefs.getString("theme_mode", "follow_system")
        // indexOfFirst returns -1 for an unknown value; the spinner then stays on its default
        // first position, follow system.
        val themeIndex = themeOptions.indexOfFirst { it.second == currentTheme }
        if (themeIndex >= 0) spinnerTheme.setSelection(themeIndex)

        val currentFont = prefs.getString("font_mode", "default")
        val currentFileName = prefs.getString("custom_font_name", null)
        // The saved file name is shown whenever one exists, even when the active mode is a preset
        // font.
        if (currentFileName != null) {
            txtCurrentFile.text = getString(R.string.current_font_file, currentFileName)
            if (currentFont == "custom") {
                val uriStr = prefs.getString("custom_font_uri", null)
                if (uriStr != null) {
                    try {
                        // Failures here are swallowed, so the screen keeps the font posted by
                        // setContentView.
                        val tf = Typeface.createFromFile(Uri.parse(uriStr).path)
                        applyTypefaceRecursively(window.decorView, tf)
                    } catch (_: Exception) {}
                }
                // In custom mode no preset button is left checked, and the return skips the preset
                // matching and the default fallback below.
                radioGroupFont.clearCheck()
                return
            }
        }
        // The cast holds because only RadioButtons were added to this group. FontCheckListener is
        // already attached, so checking a button here invokes it.
        for (i in 0 until radioGroupFont.childCount) {
            val rb = radioGroupFont.getChildAt(i) as RadioButton
            if (rb.tag == currentFont) {
                rb.isChecked = true
                break
            }
        }
        // An unrecognised "font_mode" value checks the first button, "default". A "custom" mode
        // with no saved file name leaves every button unchecked.
        if (radioGroupFont.checkedRadioButtonId == View.NO_ID && currentFont != "custom") {
            (radioGroupFont.getChildAt(0) as RadioButton).isChecked = true
        }
    }



    companion object {
        @JvmStatic
        fun applyTypefaceRecursively(view: View, typeface: Typeface) {
            // This works like BaseActivity.applyTypefaceToTree: each TextView, including
            // subclasses, in the subtree is reached depth-first.
            if (view is TextView) view.typeface = typeface
            if (view is android.view.ViewGroup) {
                for (i in 0 until view.childCount) applyTypefaceRecursively(view.getChildAt(i), typeface)
            }
        }

    }
}
