package one.wabbit.japanese

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's patterns skip it): starts the real MainActivity under Robolectric and
 * runs the steps of the file named by -Dsteps, one a line, printing the screen's text after each:
 * `click TEXT`, `tag TESTTAG`, `type TESTTAG TEXT`, `back`, `wait MS`, `restart`, `png FILE`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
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
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> Thread.sleep(arg.toLong())
                "restart" -> {
                    scenario.close()
                    scenario = ActivityScenario.launch(MainActivity::class.java)
                }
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
