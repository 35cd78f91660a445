package one.wabbit.japanese

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Not a test (surefire's patterns skip it): starts the real MainActivity under Robolectric and
 * runs the steps of the file named by -Dsteps, one a line, printing the screen's text after each:
 * `click TEXT`, `tag TESTTAG`, `type TESTTAG TEXT`, `action LABEL`, `scroll LISTTAG TEXT`, `back`,
 * `wait MS`, `restart`, `grant PERMISSION`, `mic FILE`, `pick FILE`, `days N`, `png FILE`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: under Robolectric a text field in a dialog (a bare AlertDialog with a BasicTextField
// too) is measured again on every frame at 360dp and wider, so the report dialog never got idle.
@Config(qualifiers = "w320dp-h800dp-xhdpi")
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun run() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        show("start")
        for (line in File(System.getProperty("steps")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            when (verb) {
                "click" -> press(rule.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirst())
                "tag" -> press(rule.onNodeWithTag(arg))
                "type" -> rule.onNodeWithTag(arg.substringBefore(' ')).performTextInput(arg.substringAfter(' '))
                "action" -> {
                    val node = rule.onNode(SemanticsMatcher("action $arg") { n ->
                        n.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == arg } }).fetchSemanticsNode()
                    rule.runOnUiThread { node.config[SemanticsActions.CustomActions].first { it.label == arg }.action() }
                }
                "scroll" -> arg.substringAfter(' ').let { text ->
                    rule.onNodeWithTag(arg.substringBefore(' ')).performScrollToNode(hasText(text) or hasTestTag(text))
                }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                // Runs the main looper for MS, so SystemClock moves as it does on a device.
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong()))
                "restart" -> {
                    scenario.close()
                    scenario = ActivityScenario.launch(MainActivity::class.java)
                }
                // The user's "Allow": the permission is granted, and a pending request is answered,
                // once: a later grant finds the permission held and answers no request again.
                "grant" -> scenario.onActivity { a ->
                    val permission = "android.permission.$arg"
                    if (a.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        shadowOf(a.application).grantPermissions(permission)
                        shadowOf(a).lastRequestedPermission?.let {
                            a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
                        }
                    }
                }
                // The WAV file, as 16 kHz PCM16, is the microphone's input in real time, then silence.
                "mic" -> {
                    val wav = AudioSystem.getAudioInputStream(File(arg))
                    val pcm = AudioSystem.getAudioInputStream(AudioFormat(16_000f, 16, 1, true, false), wav).readAllBytes()
                    val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                            Thread.sleep(size / 16L)
                            val n = minOf(size, samples.remaining())
                            samples.get(data, offset, n)
                            data.fill(0, offset + n, offset + size)
                            return size
                        }
                    })
                }
                // Answers the document picker that the app opened with that file.
                "pick" -> scenario.onActivity { a ->
                    val request = shadowOf(a).nextStartedActivityForResult
                    shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
                }
                "days" -> scenario.days(arg.toLong())
                "png" -> scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                else -> error("unknown step: $line")
            }
            show(line)
        }
        scenario.close()
    }

    private fun press(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Prints the screen once background work (loading, saving) has stopped changing it. */
    private fun show(step: String) {
        var last = ""
        var same = 0
        while (same < 10) {
            Thread.sleep(100)
            rule.waitForIdle()
            val now = buildString { rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { describe(it) } }
            same = if (now == last) same + 1 else 0
            last = now
        }
        print("== $step\n$last")
    }

    private fun StringBuilder.describe(node: SemanticsNode) {
        val c = node.config
        val text = listOfNotNull(c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { "($it)" },
            c.getOrNull(SemanticsProperties.Selected)?.takeIf { it }?.let { "(selected)" }).joinToString(" ")
        val tag = c.getOrNull(SemanticsProperties.TestTag)?.let { "  #$it" } ?: ""
        if (text.isNotEmpty() || tag.isNotEmpty()) append("$text$tag\n")
        node.children.forEach { describe(it) }
    }
}

/** The progress database's tables and the columns of each that hold a time. */
private val TIMES = mapOf(
    "presentations" to "shownAt revealedAt completedAt", "feedback" to "createdAt undoneAt",
    "schedule" to "dueAt", "memory_cards" to "lastReview dueAt deferredUntil", "memory_reviews" to "at",
    "correction_reports" to "at", "attempts" to "at", "events" to "at", "returns" to "readAt dueAt",
    "rests" to "until", "page_reads" to "readAt",
)

/** Moves every stored time of the shown model's database [n] days into the past; an unset time stays as it is. */
internal fun ActivityScenario<MainActivity>.days(n: Long) {
    val db = model().db.openHelper.writableDatabase
    TIMES.forEach { (table, columns) ->
        columns.split(' ').forEach { db.execSQL("UPDATE $table SET $it = $it - ? WHERE $it > 0", arrayOf(n * 86_400_000L)) }
    }
}

/** The model that MainActivity shows for the saved edition. */
internal fun ActivityScenario<MainActivity>.model(): StudyViewModel {
    lateinit var model: StudyViewModel
    onActivity {
        val code = it.getSharedPreferences("app", 0).getString("edition", null)
        model = ViewModelProvider(it)[Edition.of(code).code, StudyViewModel::class.java]
    }
    return model
}
