/*
 * End-to-end tests that run a real Server and Client on fixed local ports and check their
 * callbacks. Every callback puts an event into one blocking queue, and next waits up to five
 * seconds for the next event. This lets the test thread assert, in arrival order, on events raised
 * by the background threads.
 */
import Client.ClientBuilder
import Model.MessageType
import Model.textMessage
import Server.Server
import Server.ServerBuilder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ServerClientTest {
    private val events = LinkedBlockingQueue<Any>()

    private fun next(): Any = events.poll(5, TimeUnit.SECONDS) ?: error("No event within 5 seconds")

    private fun client(port: Int) = ClientBuilder()
        .serverAddress("localhost")
        .serverPort(port)
        .onMessageReceived { events.put(it.messageType) }
        .onDisconnected { events.put("client disconnected") }
        .onError { source, _ -> events.put("client error at $source") }
        .build()

    @Test
    fun `client and server exchange messages, then disconnect and stop`() {
        // lateinit lets the onMessageReceived handler refer to the server that the builder is
        // still constructing.
        lateinit var server: Server
        server = ServerBuilder()
            .port(9990)
            .onClientConnected { clientId, _ -> events.put("connected $clientId") }
            .onMessageReceived { clientId, message ->
                events.put(message.messageType)
                server.sendToClient(clientId, textMessage("reply"))
            }
            .onClientDisconnected { events.put("disconnected $it") }
            .build()
        server.start()
        val client = client(9990)
        client.connect()
        assertEquals("connected client-1", next())
        assertEquals(1, server.clientCount)
        client.sendText("hi")
        client.sendCommand("run", mapOf("fast" to "yes"))
        // Each of the two messages gives one server event and one reply seen by the client, and
        // the two threads interleave freely. Only the order of the server's own events and the
        // count of replies are checked.
        val received = List(4) { next() }
        assertEquals(listOf(MessageType.Text("hi"), MessageType.Command("run", mapOf("fast" to "yes"))),
            received.filterNot { it == MessageType.Text("reply") })
        assertEquals(2, received.count { it == MessageType.Text("reply") })
        client.disconnect()
        assertFalse(client.isConnected)
        // Client.disconnect raises its event on this thread and the server raises its event on the
        // client's serving thread, so the two are compared as a set.
        assertEquals(setOf("client disconnected", "disconnected client-1"), setOf(next(), next()))
        // The server removes the id before calling onClientDisconnected, so once its event has
        // arrived the count is already zero.
        assertEquals(0, server.clientCount)
        server.stop()
        assertFalse(server.isRunning)
    }

    @Test
    fun `a client past maxClients is refused while the first stays`() {
        val server = ServerBuilder()
            .port(9991)
            .maxClients(1)
            .onClientConnected { clientId, _ -> events.put("connected $clientId") }
            .build()
        server.start()
        val first = client(9991)
        first.connect()
        assertEquals("connected client-1", next())
        val second = client(9991)
        // The second handshake completes because the server checks the limit only after it. The
        // server then closes the socket, and the client's receive loop sees end of stream and
        // closes, giving a disconnect event.
        second.connect()
        assertEquals("client disconnected", next())
        assertFalse(second.isConnected)
        assertTrue(first.isConnected)
        assertEquals(1, server.clientCount)
        server.stop()
    }

    @Test
    fun `connecting where nothing listens calls onError and stays disconnected`() {
        // Nothing is expected to listen on this port, so the Socket constructor throws and connect
        // reports the failure with the source connect.
        val client = client(9992)
        client.connect()
        assertEquals("client error at connect", next())
        assertFalse(client.isConnected)
    }
}
