/*
 * One helper turns the stored font_mode and custom_font_uri preferences into a Typeface, the other
 * sets a typeface on every TextView under a view. The first posts the second through
 * TypefaceApplier, so the change lands later via the view's message queue.
 */
package app.actions

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

fun applyFontFromPrefs(context: Context, view: View) {
        val sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val fontMode = sp.getString("font_mode", "default")

        // Unknown or missing modes fall back to the default typeface, as does a custom font that
        // fails to load.
        val typeface: Typeface = when (fontMode) {
            "custom" -> {
                var customFace: Typeface? = null
                val u = sp.getString("custom_font_uri", null)
                if (u != null) {
                    try {
                        val uri = Uri.parse(u)
                        if (uri.scheme == "content") {
                            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                            if (pfd != null) {
                                customFace = Typeface.Builder(pfd.fileDescriptor).build()
                                pfd.close()
                            }
                        } else {
                            customFace = Typeface.createFromFile(uri.path)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                customFace ?: Typeface.DEFAULT
            }

            "sans" -> Typeface.SANS_SERIF
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            "default" -> Typeface.DEFAULT
            else -> Typeface.DEFAULT
        }

        view.post(TypefaceApplier(view, typeface))
    }

fun applyTypeface(view: View, typeface: Typeface) {
        // Both type checks run independently, and recursion visits every child group, so nested
        // layouts are covered.
        if (view is TextView) {
            view.typeface = typeface
        }
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (i in 0 until childCount) {
                val child = view.getChildAt(i)
                applyTypeface(child, typeface)
            }
        }
    }
