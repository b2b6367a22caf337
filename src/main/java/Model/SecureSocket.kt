package Model

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A connected socket whose messages are encrypted with an AES key that an elliptic-curve
 * Diffie–Hellman handshake agreed for this connection alone. Each message goes as one frame:
 * its length, then its encrypted bytes.
 */
class SecureSocket private constructor(private val socket: Socket) {
    /**
     * Both streams are buffered. writeFrame flushes after each frame so that a frame is never left
     * waiting in the buffer.
     */
    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = DataOutputStream(socket.getOutputStream().buffered())
    /**
     * Set by handshake. Instances only leave the companion after a handshake, so send and receive
     * always have a key.
     */
    private lateinit var key: SecretKey

    /**
     * Safe to call from several threads at once.
     */
    fun send(message: DataModel) = writeFrame(message.toEncryptedBytes(key))

    /**
     * The next message, or null once the other side has closed the connection.
     */
    fun receive(): DataModel? = readFrame()?.let { DataModel.fromEncryptedBytes(it, key) }

    fun close() = socket.close()

    /**
     * Locking output keeps one thread's length and bytes from interleaving with another's.
     */
    private fun writeFrame(bytes: ByteArray) = synchronized(output) {
        // A frame is a 4-byte big-endian length, then that many bytes.
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
    }

    private fun readFrame(): ByteArray? {
        val size = try {
            input.readInt()
        } catch (e: EOFException) {
            return null
        }
        return ByteArray(size).also { input.readFully(it) }
    }

    /**
     * Both sides send a fresh EC public key, read the other's, and hash the shared secret into the key.
     * A handshake that fails closes the socket.
     */
    private fun handshake(): SecureSocket = try {
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // Both sides write before they read, so neither waits on the other.
        writeFrame(keyPair.public.encoded)
        val otherKey = readFrame() ?: throw EOFException("Connection closed during the handshake")
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(keyPair.private)
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(otherKey)), true)
        // SHA-256 turns the shared secret into 32 bytes, an AES-256 key.
        key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
        this
    } catch (e: Exception) {
        // A failed handshake leaves no open socket behind, and the exception still reaches the
        // caller.
        socket.close()
        throw e
    }

    companion object {
        fun clientHandshake(socket: Socket): SecureSocket = SecureSocket(socket).handshake()

        /**
         * The handshake is the same on both sides; this is the name the accepting side calls it by.
         */
        fun serverHandshake(socket: Socket): SecureSocket = SecureSocket(socket).handshake()
    }
}

/**
 * Wraps text in a text message and sends it.
 */
fun SecureSocket.sendText(text: String) = send(textMessage(text))
