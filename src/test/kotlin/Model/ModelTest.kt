/*
 * Unit tests for the model layer: the message factories and builder, AES/GCM encryption of a
 * DataModel, and the SecureSocket handshake and framing over a real loopback connection.
 */
package Model

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelTest {
    @Test
    fun `factories build each type with an id and NORMAL priority, and a builder needs a type`() {
        val messages = listOf(
            textMessage("a"), commandMessage("c"), dataMessage("k", byteArrayOf(1)),
            responseMessage(true, "ok"), heartbeatMessage()
        )
        assertEquals(
            listOf(MessageType.Text::class, MessageType.Command::class, MessageType.Data::class,
                MessageType.Response::class, MessageType.Heartbeat::class),
            messages.map { it.messageType::class }
        )
        assertTrue(messages.all { it.id.isNotEmpty() && it.priority == DataModel.Priority.NORMAL })
        // A builder with no message type set must refuse to build.
        assertFailsWith<IllegalArgumentException> { DataModelBuilder().build() }
    }

    @Test
    fun `metadata added to a builder later leaves models it built unchanged`() {
        val builder = DataModelBuilder().text("a").addMetadata("sender", "one")
        val first = builder.build()
        // Both metadata calls come after build, so the assertion holds only if build does not
        // share the builder's map with the model it returned.
        builder.addMetadata("version", "2").metadata(mapOf("sender" to "two"))
        assertEquals(mapOf("sender" to "one"), first.metadata)
    }

    @Test
    fun `encryption round trips, and refuses another key or altered bytes`() {
        val key = DataModel.generateKey()
        val original = responseMessage(true, "ok", mapOf("result" to "OK"))
        val bytes = original.toEncryptedBytes(key)
        assertEquals(original, DataModel.fromEncryptedBytes(bytes, key))
        // A second generateKey gives an unrelated random key, so GCM's tag check fails.
        assertFailsWith<Exception> { DataModel.fromEncryptedBytes(bytes, DataModel.generateKey()) }
        // Adds one to a byte in the middle of the encrypted bytes; GCM authenticates the whole
        // ciphertext, so decryption must throw.
        bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        assertFailsWith<Exception> { DataModel.fromEncryptedBytes(bytes, key) }
    }

    @Test
    fun `secure sockets agree a key and carry messages both ways until one side closes`() {
        // Port 0 lets the operating system choose a free port.
        ServerSocket(0).use { listener ->
            val accepted = Executors.newSingleThreadExecutor().submit<SecureSocket> {
                SecureSocket.serverHandshake(listener.accept())
            }
            val client = SecureSocket.clientHandshake(Socket("localhost", listener.localPort))
            val server = accepted.get()
            client.sendText("one")
            client.send(commandMessage("two"))
            assertEquals(MessageType.Text("one"), server.receive()?.messageType)
            assertEquals(MessageType.Command("two", emptyMap()), server.receive()?.messageType)
            server.sendText("three")
            server.send(heartbeatMessage())
            assertEquals(MessageType.Text("three"), client.receive()?.messageType)
            assertIs<MessageType.Heartbeat>(client.receive()?.messageType)
            // Closing the server's socket makes the client's readInt reach end of stream, which
            // receive reports as null.
            server.close()
            assertNull(client.receive())
            client.close()
        }
    }
}
