/*
 * Shortcut factories that each build a DataModel of one message type through a fresh
 * DataModelBuilder, so no builder state is shared between calls.
 */
package Model

fun textMessage(content: String): DataModel = DataModelBuilder().text(content).build()

fun commandMessage(command: String, parameters: Map<String, String> = emptyMap()): DataModel =
    DataModelBuilder().command(command, parameters).build()

fun dataMessage(key: String, value: ByteArray): DataModel = DataModelBuilder().data(key, value).build()

fun responseMessage(success: Boolean, message: String, data: Any? = null): DataModel =
    DataModelBuilder().response(success, message, data).build()

fun heartbeatMessage(): DataModel = DataModelBuilder().heartbeat().build()
