/*
 * Lists font files in a ListView. Each row shows the file name, with previewText below it, drawn
 * in that file's own typeface. Rows are built in code as a vertical LinearLayout holding a
 * TextView and a divider. Any LinearLayout passed back as convertView is reused without being
 * rebuilt.
 */
package app.actions

import ai.joymind.chat.R
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.chuanbao.InterfaceSettingsActivity
import java.io.File

class FontListAdapter(
    activity: InterfaceSettingsActivity,
    files: List<File>,
    val previewText: String
) : ArrayAdapter<File>(activity, 0, files) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val root: LinearLayout

        // Reuse relies on the row's first child being the TextView, because getChildAt(0) below is
        // cast to TextView.
        if (convertView is LinearLayout) {
            root = convertView
        } else {
            root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // AbsListView.LayoutParams is used because the row is a direct child of the list
                // view.
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
                )
            }

            val text = TextView(root.context).apply {
                id = android.R.id.text1
                setPadding(40, 40, 40, 40)
                textSize = 16f
                setTextColor(ContextCompat.getColor(root.context, R.color.text_primary))
            }
            root.addView(text)

            val divider = View(root.context).apply {
                // A full-width line one pixel high separates the rows.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                setBackgroundColor(Color.parseColor("#E0E0E0"))
            }
            root.addView(divider)
        }

        val textView = root.getChildAt(0) as TextView
        val file = getItem(position)
        // With a null item, a reused row keeps the text and typeface it showed before.
        if (file != null) {
            textView.text = "${file.name}\n$previewText"
            // Preview the entry in its own font, falling back to the default one
            try {
                // The typeface is loaded from disk on every bind, with no cache. A file that
                // cannot be parsed as a font throws here.
                textView.setTypeface(Typeface.createFromFile(file))
            } catch (e: Exception) {
                textView.setTypeface(Typeface.DEFAULT)
            }
        }

        return root
    }
}
