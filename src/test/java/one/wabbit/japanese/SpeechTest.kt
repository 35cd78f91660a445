/*
 * Exercises speech practice end to end under Robolectric. A take flows from a shadowed microphone
 * through StudyViewModel into a per-word result and a stored Take event. The bundled recognizer
 * model installs with its hash files, while a package whose hash does not match is refused.
 * WhisperTextTransport's hex decoding is also pinned. The first test seeds a Speak presentation
 * and session in take.sqlite before the model is created, so the model opens on that item, then
 * polls the model's ui state while idling the main looper, where the model's updates are posted.
 */
package one.wabbit.japanese

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val app: JapaneseApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun aTakeGoesFromTheMicrophoneToAPerWordResult() = runBlocking {
        val corpus = app.corpora.load(Edition.Japanese)
        val lesson = corpus.lessons.first()
        val dao = ProgressDatabase.open(app, "take.sqlite").progress()
        // The presentation is stored first because its returned id becomes the session's
        // presentationId below.
        val pid = dao.show(Presentation(sessionId = "s", release = corpus.release, lessonId = lesson.id, position = 0, shownAt = 1, isReview = true, activity = "Speak"))
        dao.putSession(StudySession(id = "s", release = corpus.release, currentId = lesson.id, currentIsReview = true, presentationId = pid))
        // A second of voice, then quiet, which ends the capture by itself.
        var captured = 0
        // captured counts samples handed out: reads return full buffers of 3000 until 16000
        // samples have gone, then zeros from there on.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                data.fill(if (captured < 16000) 3000 else 0, offset, offset + size)
                captured += size
                return size
            }
        })
        val model = StudyViewModel(app, "take.sqlite", Edition.Japanese, app.corpora)
        // Polls for up to 30 seconds, idling the main looper between checks so posted state
        // changes land; on timeout the failure message shows the last ui state.
        fun until(done: (StudyUi) -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!done(model.ui.value)) {
                check(System.currentTimeMillis() < end) { "waiting: ${model.ui.value}" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
        // Loading must finish before record(), and the seeded Speak session puts the model on the
        // Prompt step.
        until { !it.busy && !it.loading }
        assertEquals(Step.Prompt, model.ui.value.step)
        model.record()
        until { it.speechMessage != null }
        // The stand-in engine hears nothing, so every word of the line is marked unsaid.
        assertEquals("No words were recognized.", model.ui.value.speechMessage)
        assertEquals(lesson.words.size, model.ui.value.spoken!!.results.size)
        // results holds one entry per word of the lesson, and none of them is true.
        assertFalse(true in model.ui.value.spoken!!.results)
        // The take is logged against the seeded presentation with the detail first.
        assertEquals("first", dao.events(pid).single { it.kind == "Take" }.detail)
        // Checking again reads the kept recording back from disk.
        model.dismissSpeechMessage()
        model.checkTake()
        until { it.speechMessage != null && !it.recognizing }
        assertEquals("No words were recognized.", model.ui.value.speechMessage)
        assertTrue(model.ui.value.speech != null)
    }

    @Test
    fun theBundledModelInstallsAndAWrongHashFailsTheIntegrityCheck() = runBlocking {
        // Transcribing 16000 zero samples, reported as 1.0 second, installs the bundled model
        // under filesDir/models/placeholder, with a sha256 file beside tokens.txt.
        val heard = LocalRecognizer(app).transcribe(FloatArray(16000))
        assertEquals("placeholder", heard.model)
        assertEquals(1.0f, heard.audioSeconds)
        assertTrue(File(app.filesDir, "models/placeholder/tokens.txt.sha256").exists())

        // A package whose model.json promises other bytes than tokens.txt holds.
        val context = withAssets(app, "assets/models/asr", listOf(
            "model.json" to """{"name":"bad","files":{"tokens.txt":"${"0".repeat(64)}"}}""",
            "tokens.txt" to "tokens",
        ))
        // The digest mismatch surfaces from transcribe as an IllegalStateException, and tokens.txt
        // is not left installed under the bad model's name.
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { LocalRecognizer(context).transcribe(FloatArray(16000)) }
        }
        assertEquals("Speech model integrity check failed", error.message)
        assertTrue(!File(app.filesDir, "models/bad/tokens.txt").exists())
    }

    @Test
    fun whisperTextTransportReadsLowercaseHex() {
        // Lowercase hex pairs decode to text; an input too short to form a whole character gives
        // U+FFFD, and uppercase hex digits throw IllegalArgumentException.
        assertEquals("日本", WhisperTextTransport.decode("e697a5e69cac"))
        assertEquals("\uFFFD", WhisperTextTransport.decode("e697"))
        assertThrows(IllegalArgumentException::class.java) { WhisperTextTransport.decode("E697") }
    }
}
