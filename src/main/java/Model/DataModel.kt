package Model

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * One message; build it with DataModelBuilder or the factory functions in Messages.kt.
 */
data class DataModel(
    val id: String,
    val timestamp: Long,
    val messageType: MessageType,
    val metadata: Map<String, String>,
    val priority: Priority
) : Serializable {
    enum class Priority { NORMAL, HIGH }

    /**
     * Serializes this message and encrypts it with AES/GCM under [key]. The bytes are a fresh random
     * IV followed by the ciphertext and its authentication tag.
     */
    fun toEncryptedBytes(key: SecretKey): ByteArray {
        val plain = ByteArrayOutputStream()
        ObjectOutputStream(plain).use { it.writeObject(this) }
        // A fresh 12-byte IV for each message, because GCM must not reuse an IV under one key.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // Output size is 12 + serialized length + 16 tag bytes. A 100-byte object becomes 128
        // bytes.
        return iv + cipher.doFinal(plain.toByteArray())
    }

    /**
     * A Response message that answers this one; its metadata names this message's id.
     */
    fun createResponse(success: Boolean, message: String): DataModel =
        DataModelBuilder().response(success, message).addMetadata("responseTo", id).build()

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128

        // 256-bit AES key, the same size SecureSocket derives from SHA-256.
        fun generateKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

        /**
         * Reverses toEncryptedBytes. Throws when [key] is not the one the bytes were made with, or
         * when the bytes were altered.
         */
        fun fromEncryptedBytes(bytes: ByteArray, key: SecretKey): DataModel {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The IV is taken from the first IV_SIZE bytes, where toEncryptedBytes put it.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
            // doFinal checks the tag before returning anything, so a wrong key or altered bytes
            // throw here, before deserialization.
            val plain = cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
            return ObjectInputStream(plain.inputStream()).use { it.readObject() as DataModel }
        }
    }
}
