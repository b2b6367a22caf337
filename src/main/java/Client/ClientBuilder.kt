package Client

import Model.DataModel

/**
 * Collects the settings for a Client. Each setter returns the builder so calls chain, and a
 * handler left unset does nothing.
 */
class ClientBuilder {
    private var serverAddress: String = "localhost"
    /**
     * Stays null until serverPort is called, and build refuses null.
     */
    private var serverPort: Int? = null
    private var onConnected: () -> Unit = {}
    private var onDisconnected: () -> Unit = {}
    private var onMessageReceived: (DataModel) -> Unit = {}
    private var onError: (String, Exception) -> Unit = { _, _ -> }

    fun serverAddress(host: String): ClientBuilder {
        serverAddress = host
        return this
    }

    fun serverPort(port: Int): ClientBuilder {
        serverPort = port
        return this
    }

    fun onConnected(handler: () -> Unit): ClientBuilder {
        onConnected = handler
        return this
    }

    fun onDisconnected(handler: () -> Unit): ClientBuilder {
        onDisconnected = handler
        return this
    }

    /**
     * Called on the client's receiving thread, one message at a time.
     */
    fun onMessageReceived(handler: (message: DataModel) -> Unit): ClientBuilder {
        onMessageReceived = handler
        return this
    }

    /**
     * [handler] gets where the failure happened ("connect" or "receive") and the exception.
     */
    fun onError(handler: (source: String, error: Exception) -> Unit): ClientBuilder {
        onError = handler
        return this
    }

    /**
     * Throws IllegalArgumentException when no server port was set.
     */
    fun build(): Client {
        require(serverPort != null) { "Server port must be set" }
        // The require above has checked serverPort, so !! cannot throw here.
        return Client(serverAddress, serverPort!!, onConnected, onDisconnected, onMessageReceived, onError)
    }
}
