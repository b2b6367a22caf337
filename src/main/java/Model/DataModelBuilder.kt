/*
 * Gathers the parts of a DataModel through chained setters, each storing a value and returning the
 * same builder, then assembles them in build(). Only one message type is kept, since text,
 * command, data, response and heartbeat each replace the earlier choice. build() fills a missing
 * id with a random UUID string and a missing timestamp with current epoch milliseconds.
 */
package Model

import java.util.UUID

class DataModelBuilder {
    private var messageType: MessageType? = null
    /**
     * Entries build up across addMetadata and metadata calls, and a repeated key keeps the last
     * value written.
     */
    private var metadata: MutableMap<String, String> = mutableMapOf()
    private var priority: DataModel.Priority = DataModel.Priority.NORMAL
    private var id: String? = null
    private var timestamp: Long? = null

    fun text(content: String): DataModelBuilder {
        messageType = MessageType.Text(content)
        return this
    }

    fun command(command: String, parameters: Map<String, String> = emptyMap()): DataModelBuilder {
        messageType = MessageType.Command(command, parameters)
        return this
    }

    fun data(key: String, value: ByteArray): DataModelBuilder {
        messageType = MessageType.Data(key, value)
        return this
    }

    fun response(success: Boolean, message: String, data: Any? = null): DataModelBuilder {
        messageType = MessageType.Response(success, message, data)
        return this
    }

    fun heartbeat(): DataModelBuilder {
        messageType = MessageType.Heartbeat()
        return this
    }

    fun addMetadata(key: String, value: String): DataModelBuilder {
        metadata[key] = value
        return this
    }

    fun metadata(metadata: Map<String, String>): DataModelBuilder {
        this.metadata.putAll(metadata)
        return this
    }

    fun priority(priority: DataModel.Priority): DataModelBuilder {
        this.priority = priority
        return this
    }

    fun id(id: String): DataModelBuilder {
        this.id = id
        return this
    }

    fun timestamp(timestamp: Long): DataModelBuilder {
        this.timestamp = timestamp
        return this
    }

    fun build(): DataModel {
        // Throws IllegalArgumentException when no message type setter was called.
        require(messageType != null) { "MessageType must be set" }
        val finalId = id ?: UUID.randomUUID().toString()
        val finalTimestamp = timestamp ?: System.currentTimeMillis()

        return DataModel(
            id = finalId,
            timestamp = finalTimestamp,
            messageType = messageType!!,
            metadata = metadata.toMap(),
            priority = priority
        )
    }
}
