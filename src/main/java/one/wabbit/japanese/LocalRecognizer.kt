/*
 * Runs offline Japanese speech recognition with sherpa-onnx and keeps one native recognizer cached
 * between calls. transcribe holds a mutex on the IO dispatcher and picks a model directory: either
 * the caller's or the bundled asset model, which installModel copies and verifies. It rebuilds the
 * recognizer only when the model name changes, then decodes one stream and returns the text with
 * timings. The recognizer, its model name and its token transport are shared state guarded by that
 * mutex. close releases the recognizer, so the next transcribe builds a new one.
 */
package one.wabbit.japanese

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LocalRecognizer(private val context: Context) {
    /**
     * Serializes building, decoding and releasing, because the three fields below change together.
     */
    private val lock = Mutex()
    private var recognizer: OfflineRecognizer? = null
    private var model = ""
    /**
     * Set when the recognizer is built, and decides whether raw output goes through
     * WhisperTextTransport.decode.
     */
    private var transport = "plain"

    suspend fun transcribe(
        samples: FloatArray,
        directory: File? = null,
        name: String? = null,
        featureDim: Int = 80,
    ): Recognition = withContext(Dispatchers.IO) {
        lock.withLock {
            val started = System.nanoTime()
            // With no directory given, the bundled model is installed or revalidated on every
            // call, before the cache check.
            val activeDirectory = directory ?: installModel()
            val metadata = if (directory == null) {
                context.assets.open("models/asr/model.json").bufferedReader().use {
                    JSONObject(it.readText())
                }
            } else {
                null
            }
            // A caller-supplied directory must come with a name, because metadata is then null and
            // the !! throws.
            val modelName = name ?: metadata!!.getString("name")
            // The old native recognizer is released and dropped before the new one replaces it, so
            // a failed build leaves none to be used again.
            if (recognizer == null || model != modelName) {
                recognizer?.release()
                recognizer = null
                val tokens = File(activeDirectory, "tokens.txt").path
                // Without metadata, kind, feature dimension and transport fall back to whisper,
                // the featureDim argument and ascii_hex_bpe; with metadata, their defaults are
                // whisper, 80 and plain.
                val kind = metadata?.optString("kind") ?: "whisper"
                val modelConfig = if (kind == "sense_voice") {
                    OfflineModelConfig(
                        senseVoice = OfflineSenseVoiceModelConfig(
                            File(activeDirectory, "model.int8.onnx").path,
                            "ja",
                            false,
                        ),
                        numThreads = 4,
                        provider = "cpu",
                        tokens = tokens,
                    )
                } else {
                    OfflineModelConfig(
                        whisper = OfflineWhisperModelConfig(
                            encoder = File(activeDirectory, "encoder.onnx").path,
                            decoder = File(activeDirectory, "decoder.onnx").path,
                            language = "ja",
                            task = "transcribe",
                            tailPaddings = 1000,
                        ),
                        numThreads = 4,
                        provider = "cpu",
                        tokens = tokens,
                    )
                }
                val configuration = OfflineRecognizerConfig(
                    featConfig = FeatureConfig(
                        sampleRate = VoiceCapture.SAMPLE_RATE,
                        featureDim = metadata?.optInt("feature_dim", 80) ?: featureDim,
                    ),
                    modelConfig = modelConfig,
                )
                recognizer = OfflineRecognizer(config = configuration)
                model = modelName
                transport = metadata?.optString("tokens_transport", "plain") ?: "ascii_hex_bpe"
            }
            // Each call uses a new stream, which the finally block releases even if decoding
            // throws.
            val stream = recognizer!!.createStream()
            try {
                stream.acceptWaveform(samples, VoiceCapture.SAMPLE_RATE)
                recognizer!!.decode(stream)
                val raw = recognizer!!.getResult(stream).text
                // milliseconds counts from before any install and model loading, so a first call
                // or a model switch includes them; audioSeconds is the sample count over the rate,
                // e.g. twice the rate in samples gives 2.0.
                Recognition(
                    text = (if (transport == "ascii_hex_bpe") WhisperTextTransport.decode(raw) else raw).trim(),
                    model = model,
                    milliseconds = (System.nanoTime() - started) / 1_000_000,
                    audioSeconds = samples.size / VoiceCapture.SAMPLE_RATE.toFloat(),
                )
            } finally {
                stream.release()
            }
        }
    }

    // Copies the bundled model into app storage, verifying each file's SHA-256 and removing other model directories.
    private fun installModel(): File {
        val metadata = context.assets.open("models/asr/model.json").bufferedReader().use {
            JSONObject(it.readText())
        }
        // Folders for other model names are deleted, leaving only this model's folder under
        // models.
        val directory = File(context.filesDir, "models/${metadata.getString("name")}")
        directory.mkdirs()
        directory.parentFile?.listFiles()
            ?.filter { it.isDirectory && it != directory }
            ?.forEach(File::deleteRecursively)
        val files = metadata.getJSONObject("files")
        val names = files.keys()
        while (names.hasNext()) {
            val name = names.next()
            val hash = files.getString(name)
            val target = File(directory, name)
            val digest = File(directory, "$name.sha256")
            // A file is skipped only when its sidecar holds the expected hash; the target's own
            // bytes are not rehashed.
            if (
                target.exists() &&
                digest.readTextOrNull() == hash
            ) {
                continue
            }
            // Copying to a .part file and renaming only after the hash check means a failed copy
            // never sits under the final name.
            val partial = File(directory, "$name.part")
            val messageDigest = MessageDigest.getInstance("SHA-256")
            context.assets.open("models/asr/$name").use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(1 shl 20)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        messageDigest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Gives lowercase hex, two digits per byte (e.g. byte -1 becomes ff), and compares it
            // exactly with the manifest string.
            val actual = messageDigest.digest().joinToString("") { "%02x".format(it) }
            check(actual == hash) { "Speech model integrity check failed" }
            check(partial.renameTo(target))
            // The sidecar is written last, so a crash before this line makes the next install copy
            // the file again.
            digest.writeText(hash)
        }
        return directory
    }

    /**
     * Waits for any running transcription, then frees native memory; a later transcribe rebuilds
     * because recognizer is null.
     */
    suspend fun close() = withContext(Dispatchers.IO) {
        lock.withLock {
            recognizer?.release()
            recognizer = null
        }
    }

}
