/*
 * Shows the log lines in a full-screen dialog, scrolled to the newest line, with buttons to copy
 * everything or close. The adapter exists only after onViewCreated, so updateLogs has an effect
 * only from then on; until that point the constructor's list is what gets shown. onStart and
 * onStop keep a shared flag that tells other code whether the window is on screen. The dismiss
 * callback runs after the base class handles dismissal.
 */
package com.example.chuanbao.ui

import app.actions.applyFontFromPrefs
import ai.joymind.chat.R
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.chuanbao.BaseActivity

class LogViewerFragment(
    private var logs: List<String> = emptyList(),
    private val onDismissListener: (() -> Unit)? = null
) : DialogFragment() {

    /**
     * Stays null until onViewCreated builds it. updateLogs relies on this null check.
     */
    private var adapter: LogAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_log_viewer, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    override fun onStart() {
        super.onStart()

        // The flag is true from onStart until onStop.
        isWindowVisible = true
        // The size is set here because the dialog's window is available once the dialog has
        // started.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    }
    override fun onStop() {
        super.onStop()
        isWindowVisible = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()
        applyFontFromPrefs(ctx, view)

        val recyclerView = view.findViewById<RecyclerView>(R.id.logRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        adapter = LogAdapter(logs)
        recyclerView.adapter = adapter
        // The newest line is last. With 50 lines this scrolls to position 49.
        if (logs.isNotEmpty()) { recyclerView.scrollToPosition(logs.size - 1) }

        view.findViewById<Button>(R.id.btnCopyAll).setOnClickListener {
            context?.let { context ->
                val fullLog = logs.joinToString("\n")
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("All Logs", fullLog)
                clipboard.setPrimaryClip(clip)

                android.widget.Toast.makeText(context, "All logs copied to clipboard", android.widget.Toast.LENGTH_SHORT).show()
            }
        }

        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
    }
    // Method to update the  logs
    fun updateLogs(newLogs: List<String>) {
        // A call made before the view exists is dropped completely, and not even the list is
        // stored.
        if (adapter != null) {
            logs = newLogs
            adapter?.updateData(newLogs)
            // Once the view is destroyed, view is null and nothing scrolls.
            view?.findViewById<RecyclerView>(R.id.logRecyclerView)?.apply {
                if (newLogs.isNotEmpty()) scrollToPosition(newLogs.size - 1)
            }
        }
    }
    companion object {
        // Thread-safe global flag. True if the Log window is currently on screen.
        @Volatile
        var isWindowVisible = false
    }
}
