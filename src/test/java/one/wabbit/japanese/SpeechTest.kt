package one.wabbit.japanese

import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SpeechTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun theBundledModelInstallsAndAWrongHashFailsTheIntegrityCheck() = runBlocking {
        val heard = LocalRecognizer(app).transcribe(FloatArray(16000))
        assertEquals("placeholder", heard.model)
        assertEquals(1.0f, heard.audioSeconds)
        assertTrue(File(app.filesDir, "models/placeholder/tokens.txt.sha256").exists())

        // A package whose model.json promises other bytes than tokens.txt holds.
        val apk = File(app.cacheDir, "bad.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((name, text) in listOf(
                "model.json" to """{"name":"bad","files":{"tokens.txt":"${"0".repeat(64)}"}}""",
                "tokens.txt" to "tokens",
            )) {
                zip.putNextEntry(ZipEntry("assets/models/asr/$name"))
                zip.write(text.toByteArray())
            }
        }
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        val context = object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { LocalRecognizer(context).transcribe(FloatArray(16000)) }
        }
        assertEquals("Speech model integrity check failed", error.message)
        assertTrue(!File(app.filesDir, "models/bad/tokens.txt").exists())
    }

    @Test
    fun whisperTextTransportReadsLowercaseHex() {
        assertEquals("日本", WhisperTextTransport.decode("e697a5e69cac"))
        assertEquals("\uFFFD", WhisperTextTransport.decode("e697"))
        assertThrows(IllegalArgumentException::class.java) { WhisperTextTransport.decode("E697") }
    }
}
