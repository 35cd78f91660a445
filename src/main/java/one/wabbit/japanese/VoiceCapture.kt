package one.wabbit.japanese

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Microphone -> 16 kHz mono float PCM, as one contiguous buffer. The capture is auto-stopped when the
 * speaker falls silent for a moment after speaking.
 */
class VoiceCapture {
    /** Input level 0..1 for the VU meter -- single writer (the capture loop on Dispatchers.IO);
     * @Volatile makes that happens-before to the main-thread readers, the same single-writer convention as
     * [active]/[recorder] (valid only while [active]). */
    @Volatile
    var level: Float = 0f
        private set

    /** Seconds captured so far. Same single-writer [@Volatile] convention as [level]. */
    @Volatile
    var seconds: Float = 0f
        private set

    @Volatile
    private var active = false

    @Volatile
    private var recorder: AudioRecord? = null

    /** Stop an in-progress [record] from another thread (its UI Stop button); that call then returns what it has. */
    fun stop() {
        active = false
        try {
            recorder?.stop()
        } catch (e: IllegalStateException) {
            // not started yet; [active] already makes the capture loop stop once it does.
        }
    }

    /**
     * Capture until [stop] is called, [SILENCE_SECONDS] of quiet after speech, or
     * [MAX_SECONDS] -- whichever comes first -- and return the samples.
     */
    @SuppressLint("MissingPermission")
    suspend fun record(): FloatArray = withContext(Dispatchers.IO) {
        // getMinBufferSize can return a negative error code, so the floor also guards that case:
        // 16000 / 5 * 2 = 6400 bytes, which is 200 ms of 16-bit mono.
        val size = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            SAMPLE_RATE / 5 * 2, // at least 200 ms of PCM16, whatever the driver reports
        )
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            error("Microphone could not be opened")
        }

        // Preallocates the whole maximum, 16000 * 30 = 480,000 floats, so the loop never grows the
        // buffer.
        val buffer = FloatArray(SAMPLE_RATE * MAX_SECONDS)
        // 1600 samples is 100 ms per read, which sets how finely level, seconds and the silence
        // check update.
        val chunk = ShortArray(SAMPLE_RATE / 10)
        var n = 0
        var quiet = 0
        var speaking = false
        // Publish the recorder before raising active, so a stop() that sees active can also reach
        // the recorder.
        recorder = rec
        active = true
        level = 0f
        seconds = 0f
        try {
            coroutineContext.ensureActive()
            rec.startRecording()
            while (active && n < buffer.size) {
                coroutineContext.ensureActive()
                // Clamped to the remaining room, so n never passes buffer.size.
                val read = rec.read(chunk, 0, minOf(chunk.size, buffer.size - n))
                if (read < 0) {
                    // A failed read after stop() is the expected way out; it is only an error
                    // while still active.
                    if (active) error("Microphone read failed ($read)")
                    break
                }
                var sum = 0.0
                for (i in 0 until read) {
                    val s = chunk[i] / 32768f
                    buffer[n++] = s
                    sum += s.toDouble() * s
                }
                // With the x6 scale, an RMS of about 0.167 already fills the meter.
                if (read > 0) level = (sqrt(sum / read) * 6).toFloat().coerceIn(0f, 1f) // RMS scaled for a VU read
                seconds = n / SAMPLE_RATE.toFloat()
                val rms = if (read > 0) sqrt(sum / read) else 0.0
                // quiet counts samples, and any voiced chunk resets it. Quiet before the first
                // speech never ends the capture.
                if (rms > VOICED) { speaking = true; quiet = 0 } else quiet += read
                // 16000 * 1.5 = 24,000 samples, which is 15 quiet chunks of 1600.
                if (speaking && quiet >= SAMPLE_RATE * SILENCE_SECONDS) break
            }
        } finally {
            // This runs on stop, error, cancellation or a full buffer, so the recorder is always
            // released.
            active = false
            recorder = null
            level = 0f
            rec.release()
        }
        buffer.copyOf(n)
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val MAX_SECONDS = 30   // longest capture
        const val SILENCE_SECONDS = 1.5  // quiet this long after speech ends the turn
        private const val VOICED = 0.01  // chunk RMS above this counts as speech

        /**
         * Lightweight local gate: long enough for a real word and with enough voiced frames,
         * not just "any sound".
         */
        fun usable(samples: FloatArray): Boolean {
            // 3200 samples is 200 ms.
            if (samples.size < (SAMPLE_RATE * 0.20).toInt()) return false
            // 320-sample (20 ms) frames; the last one may be shorter. Eight active frames is 160
            // ms of voice, not necessarily contiguous.
            val frame = SAMPLE_RATE / 50
            var active = 0
            var start = 0
            while (start < samples.size) {
                val end = minOf(start + frame, samples.size)
                var power = 0.0
                for (i in start until end) power += samples[i].toDouble() * samples[i]
                if (sqrt(power / (end - start)) > 0.004) active++
                start = end
            }
            return active >= 8
        }

        /** The captured buffer as plain 16 kHz mono PCM16 WAV. */
        fun wav(samples: FloatArray, path: File) {
            val dataSize = samples.size * 2
            val bytes = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
            // RIFF size is the file length minus 8. fmt: 16-byte chunk, PCM (1), mono, byte rate
            // 32000, block align 2, 16 bits.
            bytes.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(dataSize)
            // Clamped so out-of-range floats cannot wrap around when narrowed to a short.
            for (s in samples) bytes.putShort((s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
            path.writeBytes(bytes.array())
        }

        /** Back to the float buffer. Trusts [path] to be [wav] output, conventional 44-byte header and all. */
        fun samples(path: File): FloatArray {
            val bytes = ByteBuffer.wrap(path.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            bytes.position(44)
            // A trailing odd byte is dropped by the integer halving.
            return FloatArray(bytes.remaining() / 2) { bytes.getShort() / 32768f }
        }
    }
}
