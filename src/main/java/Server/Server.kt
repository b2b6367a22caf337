/*
 * Accepts TCP connections on one daemon thread and serves each connection on its own daemon
 * thread: handshake, admission under maxClients, then a read loop that hands each message to
 * onMessageReceived until the client closes. The clients map links generated ids to live sockets
 * and is shared by the serving threads, sendToClient and stop. An id is in it only from admission
 * to the end of its serve call, so onClientDisconnected fires once, and only for admitted clients.
 */
package Server

import Model.DataModel
import Model.SecureSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * A server that talks to each client through a SecureSocket, on a thread for each client.
 * Built by ServerBuilder.
 */
class Server internal constructor(
    private val port: Int,
    private val maxClients: Int,
    private val onClientConnected: (String, SecureSocket) -> Unit,
    private val onClientDisconnected: (String) -> Unit,
    private val onMessageReceived: (String, DataModel) -> Unit,
    private val onError: (String, Exception) -> Unit
) {
    private val clients = ConcurrentHashMap<String, SecureSocket>()
    private val nextClientNumber = AtomicInteger(1)
    @Volatile private var serverSocket: ServerSocket? = null

    val isRunning: Boolean get() = serverSocket?.isClosed == false

    val clientCount: Int get() = clients.size

    /**
     * Listens on the port before it returns, then accepts clients on a background thread.
     */
    fun start() {
        val listener = ServerSocket(port)
        serverSocket = listener
        thread(isDaemon = true, name = "server-$port") {
            while (!listener.isClosed) {
                try {
                    val socket = listener.accept()
                    thread(isDaemon = true) { serve(socket) }
                } catch (e: Exception) {
                    if (!listener.isClosed) onError("accept", e)
                }
            }
        }
    }

    /**
     * Sends nothing when [clientId] is not connected.
     */
    fun sendToClient(clientId: String, message: DataModel) {
        clients[clientId]?.send(message)
    }

    fun stop() {
        serverSocket?.close()
        clients.values.forEach { it.close() }
    }

    private fun serve(socket: Socket) {
        // Ids are numbered before the handshake, so a failed or refused connection still uses up a
        // number.
        val clientId = "client-${nextClientNumber.getAndIncrement()}"
        try {
            val secureSocket = SecureSocket.serverHandshake(socket)
            // The limit check and the insert share one lock, so two handshakes finishing together
            // cannot both pass the limit. A refused client returns here, and the finally block
            // closes its socket without a disconnect callback, because its id was never added.
            synchronized(clients) {
                if (clients.size >= maxClients) return
                clients[clientId] = secureSocket
            }
            onClientConnected(clientId, secureSocket)
            while (true) {
                onMessageReceived(clientId, secureSocket.receive() ?: break)
            }
        } catch (e: Exception) {
            // After stop, the failures caused by closing the sockets are not reported.
            if (isRunning) onError(clientId, e)
        } finally {
            socket.close()
            if (clients.remove(clientId) != null) onClientDisconnected(clientId)
        }
    }
}
