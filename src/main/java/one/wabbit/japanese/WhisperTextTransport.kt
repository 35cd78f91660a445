package one.wabbit.japanese

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Decodes the hex-encoded UTF-8 bytes of Whisper token text. Malformed or unmappable sequences
 * are replaced rather than rejected.
 */
object WhisperTextTransport {
    @Throws(CharacterCodingException::class)
    fun decode(hex: String): String {
        // Only lowercase hex is accepted; uppercase digits fail this check.
        require(hex.length % 2 == 0 && hex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "Invalid Whisper token transport"
        }
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val start = i * 2
            // Pairs above 7f wrap to negative bytes, which keep the same bits.
            bytes[i] = hex.substring(start, start + 2).toInt(16).toByte()
        }
        // A byte sequence cut mid-character decodes to U+FFFD instead of throwing.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }
}
