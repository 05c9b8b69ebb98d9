/*
 * Shows each conversation page as one vertically scrolling page in a RecyclerView, with one
 * ConversationData item per page. onCreateViewHolder inflates the page and adds a touch listener.
 * The listener blocks the parent from intercepting drags at first, then hands a clearly horizontal
 * drag back to it, so the inner ScrollView can scroll vertically while the parent still gets
 * sideways swipes. onBindViewHolder sets the font, colors and texts and rebuilds the suggestion
 * bubbles, which report taps through onSuggestionClick. It passes only the last page's holder to
 * onLastPageBind and hides the status dot on every other page.
 */
package com.example.chuanbao.ui

import app.actions.applyFontFromPrefs
import ai.joymind.chat.R
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.chuanbao.BaseActivity

class ConversationAdapter(
    private val items: List<ConversationData>,
    private val onLastPageBind: (ConversationViewHolder) -> Unit,
    private val onSuggestionClick: ((String) -> Unit)? = null // Optional click handler
) : androidx.recyclerview.widget.RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder>() {

    inner class ConversationViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val txtUser: TextView = view.findViewById(R.id.txtUser)
        val txtReasoning: TextView = view.findViewById(R.id.txtReasoning)
        val txtAi: TextView = view.findViewById(R.id.txtAi)
        val txtSystem: TextView = view.findViewById(R.id.txtSystem)
        val statusDot: StatusDotView = view.findViewById(R.id.statusDot)
        /**
         * The inflated layout's root must be a ScrollView, or this cast throws a
         * ClassCastException when the holder is created.
         */
        val scrollView: ScrollView = view as ScrollView

        // Container for suggestion bubbles
        val suggestionsContainer: LinearLayout = view.findViewById(R.id.suggestionsContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation_page, parent, false)

        // This is the platform's minimum finger travel, in pixels, before a movement counts as a
        // drag.
        val touchSlop = ViewConfiguration.get(parent.context).scaledTouchSlop
        view.setOnTouchListener(object : View.OnTouchListener {
            private var startX = 0f
            private var startY = 0f

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x; startY = event.y
                        // On touch-down the parent is told not to intercept, so the page's
                        // ScrollView sees the gesture first.
                        v.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = Math.abs(event.x - startX)
                        val dy = Math.abs(event.y - startY)
                        // The drag is handed back to the parent only once it passes the slop and
                        // is wider than it is tall. For example, with a slop of 16, dx=30 and
                        // dy=10 releases it, while dx=10 and dy=30 keeps it with the page.
                        if ((dx > touchSlop || dy > touchSlop) && dx > dy) {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the ScrollView's own touch
                // handling still runs.
                return false
            }
        })

        return ConversationViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context

        // ========================================================
        // APPLY FONT AND COLOR
        // ========================================================
        if (context is BaseActivity) {
            context.applyGlobalFont(holder.itemView)
        } else {
            applyFontFromPrefs(context, holder.itemView)
        }

        holder.txtAi.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
        holder.txtReasoning.setTextColor(ContextCompat.getColor(context, R.color.text_tertiary))

        holder.txtUser.text = item.userText
        holder.txtReasoning.text = item.reasoningText

        holder.txtAi.text = item.aiText
        holder.txtSystem.text = item.systemText
        // The system text is stored on the view but always hidden here.
        holder.txtSystem.visibility = View.GONE

        // With a null typeface this uses the platform default face in italic, replacing whatever
        // font the step above set on this TextView.
        holder.txtReasoning.setTypeface(null, Typeface.ITALIC)

        // ========================================================
        // BIND AND BUILD SUGGESTION BUBBLES
        // ========================================================
        val suggestions = item.suggestions
        if (!suggestions.isNullOrEmpty()) {
            holder.suggestionsContainer.visibility = View.VISIBLE

            // Clean up any old bubbles if the ViewHolder was recycled
            // The first child is kept, the rest are removed
            val childCount = holder.suggestionsContainer.childCount
            // A recycled holder still has the previous page's bubbles. For example, 4 children
            // become 1 after removeViews(1, 3). When a page has no suggestions, the old bubbles
            // stay and the container is only hidden.
            if (childCount > 1) {
                holder.suggestionsContainer.removeViews(1, childCount - 1)
            }

            // Generate a Bubble for each suggestion text
            val inflater = LayoutInflater.from(holder.itemView.context)
            for (suggestion in suggestions) {
                val bubble = inflater.inflate(R.layout.item_suggestion_bubble, holder.suggestionsContainer, false) as TextView
                bubble.text = suggestion

                bubble.setOnClickListener {
                    // If no handler was passed, tapping a bubble does nothing.
                    onSuggestionClick?.invoke(suggestion)
                }

                holder.suggestionsContainer.addView(bubble)
            }
        } else {
            holder.suggestionsContainer.visibility = View.GONE
        }

        // With 3 items only position 2 reaches onLastPageBind. Setting the other pages' dot alpha
        // to 0 also clears any dot state left on a recycled holder.
        if (position == items.size - 1) {
            onLastPageBind(holder)
        } else {
            holder.statusDot.alpha = 0f
        }
    }

    override fun getItemCount() = items.size
}
