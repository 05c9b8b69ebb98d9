/*
 * Gives every subclass activity a theme and font taken from the "app_prefs" preferences. onCreate
 * sets the app-wide night mode before super.onCreate runs, and each setContentView overload
 * resolves a typeface from "font_mode" and posts it for the new view tree. The theme read in
 * onCreate and the font seen on the first applyGlobalFont call are kept in two fields. onResume
 * compares fresh preference values against them and recreates the activity when either differs, so
 * changes saved on another screen take effect on return.
 */
package com.example.chuanbao

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.actions.TypefaceApplier

open class BaseActivity : androidx.appcompat.app.AppCompatActivity() {

    /**
     * Stays null until a setContentView overload triggers applyGlobalFont, which records the first
     * value only.
     */
    private var currentFontMode: String? = null
    private var currentThemeMode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 1. 顶层入口：在所有逻辑之前应用主题
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // A missing key gives "follow_system", which the when below maps to
        // MODE_NIGHT_FOLLOW_SYSTEM, as it does any unrecognised value.
        currentThemeMode = prefs.getString("theme_mode", "follow_system")

        val targetMode = when (currentThemeMode) {
            "light" -> androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
            else -> androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // setDefaultNightMode applies to the whole app, so it must run before super.onCreate for
        // this activity's first configuration to use it.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(targetMode)

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // 检查主题或字体是否发生变化，如果变化则 recreate
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val newFontMode = prefs.getString("font_mode", "default")
        val newThemeMode = prefs.getString("theme_mode", "follow_system")

        // For example, if the theme was "light" at creation and is now saved as "dark", the
        // activity is recreated; onCreate then runs again and refreshes currentThemeMode.
        if (newFontMode != currentFontMode || newThemeMode != currentThemeMode) {
            recreate()
        }
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // window.decorView 是整个 Activity 的组件树根节点
        // 在这里调用，会递归应用字体到其中所有的 TextView
        applyGlobalFont(window.decorView)
    }

    /**
     * 根据偏好设置，递归应用字体到组件树
     */
    fun applyGlobalFont(view: View) {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val fontMode = prefs.getString("font_mode", "default")

        // 记录当前字体模式，用于 onResume 时判断是否需要重启
        if (currentFontMode == null) {
            currentFontMode = fontMode
        }

        // "custom" with a content URI reads the font through a read-only descriptor; any other
        // scheme uses the URI path as a file path. A missing URI, a null descriptor or any
        // exception falls back to Typeface.DEFAULT.
        val targetTypeface = when {
            fontMode == "custom" -> {
                val uriStr = prefs.getString("custom_font_uri", null)
                if (uriStr != null) {
                    try {
                        val uri = Uri.parse(uriStr)
                        if (uri.scheme == "content") {
                            val pfd = contentResolver.openFileDescriptor(uri, "r")
                            if (pfd != null) {
                                val face = Typeface.Builder(pfd.fileDescriptor).build()
                                pfd.close()
                                face
                            } else Typeface.DEFAULT
                        } else {
                            Typeface.createFromFile(uri.path)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Typeface.DEFAULT
                    }
                } else Typeface.DEFAULT
            }
            fontMode == "serif" -> Typeface.SERIF
            fontMode == "sans" -> Typeface.SANS_SERIF
            fontMode == "monospace" -> Typeface.MONOSPACE
            else -> Typeface.DEFAULT
        }

        // 通过视图的消息队列异步应用字体
        view.post(TypefaceApplier(this, view, targetTypeface))
    }

    fun updateStatusBarColor() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val themeMode = prefs.getString("theme_mode", "follow_system")

        val isDarkTheme = when (themeMode) {
            "dark" -> true
            "light" -> false
            else -> {
                // "follow_system" and unknown values use the night bits of the current
                // configuration.
                val nightModeFlags = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES
            }
        }

        // 1. 设置状态栏颜色为透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        // 2. 根据当前主题设置图标颜色

        //    深色图标  浅色背景   light     0x2000
        //    浅色图标  深色背景   dark

        val decorView = window.decorView
        // Only the LIGHT_STATUS_BAR bit is cleared or set; all other flags already on the decor
        // view are kept.
        var systemUiVisibility = decorView.systemUiVisibility
        if (isDarkTheme) {
            // 深色模式：图标设为白色 (移除浅色状态栏标志)
            systemUiVisibility = systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            // 浅色模式：图标设为黑色 (添加浅色状态栏标志)
            systemUiVisibility = systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        decorView.systemUiVisibility = systemUiVisibility
    }


    /**
     * 确保通过这些方法设置视图时也会应用字体
     */
    override fun setContentView(view: View?) {
        super.setContentView(view)
        // Unlike the layout-ID overload, this one applies the font to the passed view rather than
        // to window.decorView.
        view?.let { applyGlobalFont(it) }
    }

    override fun setContentView(view: View?, params: android.view.ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        view?.let { applyGlobalFont(it) }
    }

    companion object {
        /**
         * 递归应用字体到组件树中的所有 TextView
         */
        @JvmStatic
        fun applyTypefaceToTree(view: View, typeface: Typeface) {
            // `is` also matches subclasses, so buttons and other TextView subclasses get the
            // typeface too; traversal is depth-first through every ViewGroup child.
            if (view is TextView) view.typeface = typeface
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    applyTypefaceToTree(view.getChildAt(i), typeface)
                }
            }
        }
    }
}
