package com.example.chuanbao.ui

/**
 * A null or empty suggestions list hides the bubble container.
 */
data class ConversationData(
    var userText: String = "",
    var reasoningText: String = "",
    var aiText: String = "",
    var systemText: String = "",
    var talkId: Int = -1,
    // Suggestions shown as bubbles for this page
    var suggestions: List<String>? = null
)
