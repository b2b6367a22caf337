/*
 * Runs a console suite of nine checks, in order, against the message model, its encryption, and
 * the client and server built from it. Tests 1–5 stay in memory: they build messages with helper
 * functions or a builder, encrypt them with a generated key and decrypt them back, and dispatch on
 * the message type with `when`. Tests 6–9 start a server on their own localhost port and then
 * connect a client to it. A client is either built with `ClientBuilder` or set up by hand through
 * `SecureSocket`. Timing rests on fixed `Thread.sleep` pauses, and results pass from callbacks to
 * the checks through atomic counters or flags. Kotlin's `assert` is checked only when JVM
 * assertions are enabled with `-ea`; without it, every test prints PASSED whatever happened.
 */
import Client.ClientBuilder
import Model.DataModel
import Model.DataModelBuilder
import Model.MessageType
import Model.SecureSocket
import Model.commandMessage
import Model.dataMessage
import Model.heartbeatMessage
import Model.responseMessage
import Model.sendText
import Model.textMessage
import Server.ServerBuilder
import Server.Server
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tests run in ascending order regardless of where they sit in the file. Each networked test uses
 * a different port (9999, 9998, 9997, 9996), so a socket left over from one test cannot block the
 * next. There is no `try`/`catch` here, so an exception in any test stops every later test.
 */
fun main() {
    println("""
        ╔════════════════════════════════════════════╗
        ║   KotlinNetworkLibrary Testing Suite      ║
        ╚════════════════════════════════════════════╝
    """.trimIndent())

    // Run all test suites
    test1_BasicDataModel()
    test2_Encryption()
    test3_MessageTypes()
    test4_Builder()
    test5_MessageHandling()
    test6_ServerBasic()
    test7_ServerWithClient()
    test8_ClientBasic()
    test9_FullClientServerConversation()

    println("\n✅ All tests completed!")
}

// ============================================================
// TEST 8: Basic Client Setup
// ============================================================
fun test8_ClientBasic() {
    println("\n┌─ Test 8: Basic Client Setup")

    // Start a test server
    val server = ServerBuilder()
        .port(9997)
        .onClientConnected { clientId, _ ->
            println("│ [SERVER] $clientId connected")
        }
        .build()

    server.start()
    println("│ Test server started on port 9997")
    // The pause is the only thing that lets the server get ready before the client connects;
    // nothing signals readiness.
    Thread.sleep(500)

    // Create client with callbacks
    val client = ClientBuilder()
        .serverAddress("localhost")
        .serverPort(9997)
        .onConnected {
            println("│ [CALLBACK] Client connected!")
        }
        .onDisconnected {
            println("│ [CALLBACK] Client disconnected!")
        }
        .onMessageReceived { message ->
            println("│ [CALLBACK] Message received: ${message.messageType}")
        }
        .onError { source, error ->
            println("│ [CALLBACK] Error at $source: ${error.message}")
        }
        .build()

    println("│ Client created")

    // Connect to server
    client.connect()
    // `isConnected` is read straight after `connect()` returns, so this check relies on
    // `connect()` having finished the connection by then.
    assert(client.isConnected) { "Client should be connected" }

    Thread.sleep(1000)

    // Disconnect
    client.disconnect()
    // The 500 ms pause after disconnecting gives the server time to notice before `stop()` is
    // called.
    assert(!client.isConnected) { "Client should not be connected" }

    Thread.sleep(500)
    server.stop()

    println("└─ ✓ Test 8 PASSED\n")
}

// ============================================================
// TEST 9: Full Client-Server Conversation
// ============================================================
fun test9_FullClientServerConversation() {
    println("\n┌─ Test 9: Full Client-Server Conversation")

    // Atomic counters are used because they are incremented inside the callbacks and read
    // afterwards by this function's checks.
    val serverReceivedCount = AtomicInteger(0)
    val clientReceivedCount = AtomicInteger(0)

    // Server with echo functionality
    lateinit var server: Server
    // `lateinit` lets the message callback refer to `server` before `build()` has assigned it.
    // This works because messages can only arrive after `start()`, by which time the variable is
    // set.
    server = ServerBuilder()
        .port(9996)
        .onClientConnected { clientId, _ ->
            println("│ [SERVER] $clientId connected")
        }
        .onMessageReceived { clientId, message ->
            serverReceivedCount.incrementAndGet()
            println("│ [SERVER] Message #$serverReceivedCount from $clientId")

            // Replies depend on the type. A Text message is echoed with an "Echo: " prefix. The
            // command "ping" gets Text "pong" and "info" gets a Response message. Any other
            // command, and every other type, gets no reply.
            when (val msg = message.messageType) {
                is MessageType.Text -> {
                    // Echo back with prefix
                    server.sendToClient(clientId, textMessage("Echo: ${msg.content}"))
                }
                is MessageType.Command -> {
                    // Respond to commands
                    if (msg.command == "ping") {
                        server.sendToClient(clientId, textMessage("pong"))
                    } else if (msg.command == "info") {
                        // The reply here is a Response, not Text, so the client's handler counts
                        // it but prints nothing for it.
                        server.sendToClient(
                            clientId,
                            responseMessage(true, "Server running", "info")
                        )
                    }
                }
                else -> { /* Ignore others */ }
            }
        }
        .build()

    server.start()
    println("│ Server started")
    Thread.sleep(500)

    // Client with handlers
    val client = ClientBuilder()
        .serverAddress("localhost")
        .serverPort(9996)
        .onConnected {
            println("│ [CLIENT] Connected!")
        }
        .onMessageReceived { message ->
            clientReceivedCount.incrementAndGet()
            println("│ [CLIENT] Message #$clientReceivedCount received")

            // Only Text replies are printed. Any other reply type, such as the Response to "info",
            // still raises the count above.
            when (val msg = message.messageType) {
                is MessageType.Text -> {
                    println("│ [CLIENT] Server replied: '${msg.content}'")
                }
                else -> { /* Ignore */ }
            }
        }
        .build()

    client.connect()
    // The one-second pause gives the connection time to settle before the first send.
    Thread.sleep(1000)

    // Send messages
    println("│ Sending test messages...")
    // Four messages go out, each followed by a pause so its reply can come back before the next
    // send. The expected replies are "Echo: Hello Server!", "pong", the info Response and "Echo:
    // Goodbye!".
    client.sendText("Hello Server!")
    Thread.sleep(500)

    client.sendCommand("ping")
    Thread.sleep(500)

    client.sendCommand("info")
    Thread.sleep(500)

    client.sendText("Goodbye!")
    // The longer final pause lets the last echo arrive before `disconnect()`.
    Thread.sleep(1000)

    // Cleanup
    client.disconnect()
    Thread.sleep(500)
    server.stop()

    println("│ Server received: $serverReceivedCount messages")
    println("│ Client received: $clientReceivedCount messages")

    // The checks are lower bounds: 4 messages sent means the server should count at least 4. The 4
    // expected replies only need to reach 3, so one late reply is tolerated.
    assert(serverReceivedCount.get() >= 4) { "Server should have received at least 4 messages" }
    assert(clientReceivedCount.get() >= 3) { "Client should have received at least 3 responses" }

    println("└─ ✓ Test 9 PASSED\n")
}

// ============================================================
// TEST 1: Basic DataModel Creation
// ============================================================
fun test1_BasicDataModel() {
    println("\n┌─ Test 1: Basic DataModel Creation")

    // Create simple text message
    val message = textMessage("Hello World")
    // This prints the message through its `toString()`.
    println("│ Created message: $message")
    println("│ ID: ${message.id}")
    println("│ Timestamp: ${message.timestamp}")
    println("│ Priority: ${message.priority}")

    // Verify properties
    assert(message.id.isNotEmpty()) { "ID should not be empty" }
    // A timestamp of zero or less fails this check; an empty ID fails the check above it.
    assert(message.timestamp > 0) { "Timestamp should be positive" }
    assert(message.priority == DataModel.Priority.NORMAL) { "Default priority should be NORMAL" }

    println("└─ ✓ Test 1 PASSED\n")
}

// ============================================================
// TEST 2: Encryption & Decryption
// ============================================================
fun test2_Encryption() {
    println("\n┌─ Test 2: Encryption & Decryption")

    // Generate key
    val key = DataModel.generateKey()
    println("│ Generated AES key")

    // Create message
    val original = textMessage("This is a secret message! 🔒")
    // The cast throws `ClassCastException` if `textMessage` produced anything but Text; test 3
    // checks that it produces Text.
    println("│ Original message: ${(original.messageType as MessageType.Text).content}")

    // Encrypt
    val encrypted = original.toEncryptedBytes(key)
    println("│ Encrypted size: ${encrypted.size} bytes")
    // `take(20)` returns fewer bytes when the output is shorter. `%02x` on a `Byte` prints a
    // negative value as its unsigned two-digit form, for example -1 as `ff`.
    println("│ Encrypted (first 20 bytes): ${encrypted.take(20).joinToString(" ") { "%02x".format(it) }}")

    // Decrypt
    val decrypted = DataModel.fromEncryptedBytes(encrypted, key)
    println("│ Decrypted message: ${(decrypted.messageType as MessageType.Text).content}")

    // Verify
    assert(original.id == decrypted.id) { "IDs should match" }
    // This compares through `messageType.equals`, so the round trip has to restore the content,
    // not only the ID.
    assert(original.messageType == decrypted.messageType) { "Message types should match" }

    println("└─ ✓ Test 2 PASSED\n")
}

// ============================================================
// TEST 3: Different Message Types
// ============================================================
fun test3_MessageTypes() {
    println("\n┌─ Test 3: Different Message Types")

    // Text message
    val textMsg = textMessage("Hello")
    println("│ Text: ${textMsg.messageType}")

    // Command message
    val cmdMsg = commandMessage("ping", mapOf("timeout" to "5000"))
    println("│ Command: ${cmdMsg.messageType}")

    // Data message
    val dataMsg = dataMessage("file.bin", byteArrayOf(1, 2, 3, 4, 5))
    println("│ Data: ${dataMsg.messageType}")

    // Response message
    val respMsg = responseMessage(true, "Success!", mapOf("result" to "OK"))
    println("│ Response: ${respMsg.messageType}")

    // Heartbeat message
    val heartbeat = heartbeatMessage()
    println("│ Heartbeat: ${heartbeat.messageType}")

    // Verify types
    assert(textMsg.messageType is MessageType.Text) { "Should be Text type" }
    assert(cmdMsg.messageType is MessageType.Command) { "Should be Command type" }
    assert(dataMsg.messageType is MessageType.Data) { "Should be Data type" }
    assert(respMsg.messageType is MessageType.Response) { "Should be Response type" }
    assert(heartbeat.messageType is MessageType.Heartbeat) { "Should be Heartbeat type" }

    println("└─ ✓ Test 3 PASSED\n")
}

// ============================================================
// TEST 4: Builder Pattern
// ============================================================
fun test4_Builder() {
    println("\n┌─ Test 4: DataModel Builder")

    // Build with metadata
    val model = DataModelBuilder()
        .text("Test message")
        .addMetadata("sender", "TestClient")
        .addMetadata("version", "1.0")
        .priority(DataModel.Priority.HIGH)
        .build()

    println("│ Built message: $model")
    println("│ Metadata: ${model.metadata}")
    println("│ Priority: ${model.priority}")

    // Verify
    assert(model.metadata.size == 2) { "Should have 2 metadata entries" }
    assert(model.metadata["sender"] == "TestClient") { "Sender should match" }
    assert(model.priority == DataModel.Priority.HIGH) { "Priority should be HIGH" }

    println("└─ ✓ Test 4 PASSED\n")
}

// ============================================================
// TEST 5: Message Handling (Different Types)
// ============================================================
fun test5_MessageHandling() {
    println("\n┌─ Test 5: Message Handling")

    // The two flags prove that only the matching `when` branch runs for a Text message.
    var textReceived = false
    var commandReceived = false

    // Test TEXT handling
    val textMsg = textMessage("Hello")
    when (val msg = textMsg.messageType) {
        is MessageType.Text -> {
            println("│ Text handler called with: '${msg.content}'")
            textReceived = true
        }
        is MessageType.Command -> {
            commandReceived = true
        }
        else -> {}
    }
    assert(textReceived) { "Text handler should be called" }
    assert(!commandReceived) { "Command handler should NOT be called" }

    // Test COMMAND handling
    val cmdMsg = commandMessage("shutdown", mapOf("force" to "true"))
    // This branch only prints; no flag is checked for commands.
    when (val msg = cmdMsg.messageType) {
        is MessageType.Command -> {
            println("│ Command handler called: ${msg.command} with params ${msg.parameters}")
        }
        else -> {}
    }

    println("└─ ✓ Test 5 PASSED\n")
}

// ============================================================
// TEST 6: Basic Server
// ============================================================
fun test6_ServerBasic() {
    println("\n┌─ Test 6: Basic Server Setup")

    val server = ServerBuilder()
        .port(9999)
        .maxClients(10)
        .onClientConnected { clientId, _ ->
            println("│ [CALLBACK] Client connected: $clientId")
        }
        .onClientDisconnected { clientId ->
            println("│ [CALLBACK] Client disconnected: $clientId")
        }
        .onMessageReceived { clientId, message ->
            println("│ [CALLBACK] Message from $clientId: ${message.messageType}")
        }
        .onError { source, error ->
            println("│ [CALLBACK] Error at $source: ${error.message}")
        }
        .build()

    println("│ Server created")
    server.start()
    println("│ Server started on port 9999")

    // `isRunning` must already be true when `start()` returns; `clientCount` is 0 because nothing
    // connects.
    assert(server.isRunning) { "Server should be running" }
    assert(server.clientCount == 0) { "No clients should be connected" }

    // Let it run for a bit
    Thread.sleep(1000)

    server.stop()
    println("│ Server stopped")

    // After `stop()`, `isRunning` must read false.
    assert(!server.isRunning) { "Server should not be running" }

    println("└─ ✓ Test 6 PASSED\n")
}

// ============================================================
// TEST 7: Server with Client
// ============================================================
fun test7_ServerWithClient() {
    println("\n┌─ Test 7: Server with Client Communication")

    // Atomic flags are used because they are set from the server callback and from the client
    // thread, then read by the checks below.
    val serverReceivedMessage = AtomicBoolean(false)
    val clientReceivedResponse = AtomicBoolean(false)

    // Create server
    lateinit var server: Server
    server = ServerBuilder()
        .port(9998)
        .onClientConnected { clientId, _ ->
            println("│ [SERVER] $clientId connected")
        }
        .onMessageReceived { clientId, message ->
            println("│ [SERVER] Received from $clientId: ${message.messageType}")
            serverReceivedMessage.set(true)

            // Send response back
            val response = message.createResponse(true, "Message received!")
            server.sendToClient(clientId, response)
        }
        .onClientDisconnected { clientId ->
            println("│ [SERVER] $clientId disconnected")
        }
        .build()

    server.start()
    println("│ Server started on port 9998")

    // Give server time to start
    Thread.sleep(500)

    // Create client manually
    Thread {
        // This client is set up by hand on its own thread: a plain `Socket`, then a `SecureSocket`
        // handshake. The main thread sleeps meanwhile and later stops the server.
        try {
            println("│ [CLIENT] Connecting...")
            val socket = Socket("localhost", 9998)
            // The handshake must finish before `sendText`, because sending goes through the
            // `SecureSocket` that `clientHandshake` returns.
            val secureSocket = SecureSocket.clientHandshake(socket)
            println("│ [CLIENT] Connected and handshake complete")

            // Send message
            secureSocket.sendText("Hello from client!")
            println("│ [CLIENT] Message sent")

            // Wait for response
            val response = secureSocket.receive()
            // A null result, or a reply that is not a Response, leaves the flag false, so the
            // check below fails.
            if (response != null) {
                when (val msg = response.messageType) {
                    is MessageType.Response -> {
                        println("│ [CLIENT] Response: ${msg.message}")
                        clientReceivedResponse.set(true)
                    }
                    else -> {}
                }
            }

            Thread.sleep(500)
            secureSocket.close()
            println("│ [CLIENT] Disconnected")
        } catch (e: Exception) {
            println("│ [CLIENT] Error: ${e.message}")
            e.printStackTrace()
        }
    }.start()

    // Wait for communication
    Thread.sleep(3000)

    // The server is stopped before the flags are checked, so any late callback cannot set them
    // afterwards.
    server.stop()

    // Verify
    assert(serverReceivedMessage.get()) { "Server should have received message" }
    assert(clientReceivedResponse.get()) { "Client should have received response" }

    println("└─ ✓ Test 7 PASSED\n")
}
