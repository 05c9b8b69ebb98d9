package app.actions

/**
 * The main screen's talk state: waiting, recording the user, waiting for the answer, playing it.
 */
enum class ConversationState {
    IDLE,
    LISTENING,
    PROCESSING,
    AI_PLAYING
}
