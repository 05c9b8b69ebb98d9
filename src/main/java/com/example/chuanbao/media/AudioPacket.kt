package com.example.chuanbao.media

/**
 * equals and hashCode compare opusData by reference, not content, because it is a ByteArray.
 */
data class AudioPacket(
    val opusData: ByteArray,
    val sentenceId: Int,
    val talkId: Int = -1,
    val isEndFlag: Boolean = false
)
