package Server

import Model.DataModel
import Model.SecureSocket

/**
 * Collects the settings for a Server. Setters chain, and a handler left unset does nothing.
 */
class ServerBuilder {
    /**
     * Stays null until port is called, and build refuses null.
     */
    private var port: Int? = null
    /**
     * Int.MAX_VALUE stands for no limit, as clients.size never reaches it.
     */
    private var maxClients: Int = Int.MAX_VALUE
    /**
     * The handler also gets the client's SecureSocket, so it can send to it directly.
     */
    private var onClientConnected: (String, SecureSocket) -> Unit = { _, _ -> }
    private var onClientDisconnected: (String) -> Unit = {}
    private var onMessageReceived: (String, DataModel) -> Unit = { _, _ -> }
    private var onError: (String, Exception) -> Unit = { _, _ -> }

    fun port(port: Int): ServerBuilder {
        this.port = port
        return this
    }

    /**
     * Connections past this many clients are closed without joining; without a call there is no limit.
     */
    fun maxClients(max: Int): ServerBuilder {
        maxClients = max
        return this
    }

    fun onClientConnected(handler: (clientId: String, socket: SecureSocket) -> Unit): ServerBuilder {
        onClientConnected = handler
        return this
    }

    fun onClientDisconnected(handler: (clientId: String) -> Unit): ServerBuilder {
        onClientDisconnected = handler
        return this
    }

    /**
     * Called on the client's own thread, one message at a time for each client.
     */
    fun onMessageReceived(handler: (clientId: String, message: DataModel) -> Unit): ServerBuilder {
        onMessageReceived = handler
        return this
    }

    /**
     * [handler] gets where the failure happened ("accept" or a client id) and the exception.
     */
    fun onError(handler: (source: String, error: Exception) -> Unit): ServerBuilder {
        onError = handler
        return this
    }

    /**
     * Throws IllegalArgumentException when no port was set.
     */
    fun build(): Server {
        require(port != null) { "Port must be set" }
        // The require above has checked port, so !! cannot throw here.
        return Server(port!!, maxClients, onClientConnected, onClientDisconnected, onMessageReceived, onError)
    }
}
