/*
 * Lists log messages one per row and copies a row's text to the clipboard when it is tapped, with
 * a short toast as feedback. The list is replaced as a whole through updateData, which rebinds
 * every row.
 */
package com.example.chuanbao.ui

import ai.joymind.chat.R
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// RecyclerView.Adapter using RecyclerView.ViewHolder
class LogAdapter(

    private var logs: List<String>

) : RecyclerView.Adapter<LogAdapter.LogViewHolder>() {
    override fun getItemCount(): Int = logs.size

    // Method to update the data
    fun updateData(newLogs: List<String>) {

        this.logs = newLogs
        // No diff is computed, so every visible row is rebound with the new list.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val message = logs[position]
        holder.logMessage.text = message
        // Click-to-Copy Logic
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Log Message", message)
            clipboard.setPrimaryClip(clip)
            // Short feedback toast
            android.widget.Toast.makeText(context, "Copied to clipboard", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_log, parent, false)
        return LogViewHolder(view)
    }

    // Viewholder
    class LogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logMessage: TextView = view.findViewById(R.id.logMessage)
    }
}
