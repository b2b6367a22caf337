package Model

import java.io.Serializable

/**
 * What a message carries. Serializable, so that a DataModel can be encrypted whole.
 */
sealed class MessageType : Serializable {
    data class Text(val content: String) : MessageType()

    data class Command(val command: String, val parameters: Map<String, String>) : MessageType()

    /**
     * Data-class equals compares a ByteArray by reference, so two Data with equal bytes are not
     * equal.
     */
    data class Data(val key: String, val value: ByteArray) : MessageType()

    /**
     * [data] travels with the message, so it must be Serializable (a Map or a String, for example).
     */
    data class Response(val success: Boolean, val message: String, val data: Any?) : MessageType()

    /**
     * A plain class, so each Heartbeat equals only itself. Match it by type, not by value.
     */
    class Heartbeat : MessageType()
}
