package Client

import Model.DataModel
import Model.SecureSocket
import Model.commandMessage
import Model.textMessage
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * A client that talks to a Server through a SecureSocket. Built by ClientBuilder.
 */
class Client internal constructor(
    private val serverAddress: String,
    private val serverPort: Int,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onMessageReceived: (DataModel) -> Unit,
    private val onError: (String, Exception) -> Unit
) {
    /**
     * Holds the live connection, or null. close clears it with compareAndSet, so only one caller
     * gets to close a given connection.
     */
    private val connection = AtomicReference<SecureSocket?>()

    val isConnected: Boolean get() = connection.get() != null

    /**
     * Connects and completes the handshake before it returns, then receives on a background thread.
     * A failure goes to onError and leaves the client not connected.
     */
    fun connect() {
        val secureSocket = try {
            SecureSocket.clientHandshake(Socket(serverAddress, serverPort))
        } catch (e: Exception) {
            onError("connect", e)
            return
        }
        // Set before onConnected, so isConnected is already true inside that handler and before
        // any message can arrive.
        connection.set(secureSocket)
        onConnected()
        // A daemon thread, so a receiving client never keeps the JVM alive on its own.
        thread(isDaemon = true) { receive(secureSocket) }
    }

    fun disconnect() {
        close(connection.get() ?: return)
    }

    fun sendText(text: String) = send(textMessage(text))

    fun sendCommand(command: String, parameters: Map<String, String> = emptyMap()) =
        send(commandMessage(command, parameters))

    /**
     * Throws IllegalStateException when not connected.
     */
    private fun send(message: DataModel) = checkNotNull(connection.get()) { "Not connected" }.send(message)

    private fun receive(secureSocket: SecureSocket) {
        try {
            while (true) {
                onMessageReceived(secureSocket.receive() ?: break)
            }
        } catch (e: Exception) {
            // After disconnect the connection is already cleared, so the exception from reading a
            // closed socket is not reported.
            if (connection.get() === secureSocket) onError("receive", e)
        } finally {
            // Both end of stream and an error end here, so onDisconnected is called once either
            // way.
            close(secureSocket)
        }
    }

    /**
     * Only the first close of a connection calls onDisconnected.
     */
    private fun close(secureSocket: SecureSocket) {
        if (!connection.compareAndSet(secureSocket, null)) return
        secureSocket.close()
        onDisconnected()
    }
}
