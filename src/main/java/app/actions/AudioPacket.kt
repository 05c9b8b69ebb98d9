/*
 * Holds a byte array with a talk id; toString prints the array's contents instead of its identity.
 */
package app.actions

data class AudioPacket(val opusData: ByteArray, val talkId: Int) {
    override fun toString(): String =
        "AudioPacketToSend(opusData=" + opusData.contentToString() + ", talkId=" + talkId + ")"
}
