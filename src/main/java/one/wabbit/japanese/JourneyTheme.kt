package one.wabbit.japanese

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's MaterialTheme: one light scheme, with the mark colours the sentence reader uses. */
@Composable
fun JourneyTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = lightColorScheme(), content = content)

/** Fill of a word or grammar point the learner marked as unknown or unclear. */
val ColorScheme.mark: Color get() = Color(0xFFFFE6A3)

/** Text on [mark]. */
val ColorScheme.onMark: Color get() = Color(0xFF3B2C00)

/** Outline, underline and dot of a marked item. */
val ColorScheme.markLine: Color get() = Color(0xFFB8860B)

/** Underline of the tappable words of a revealed sentence. */
val ColorScheme.wordUnderline: Color get() = outlineVariant

/** The study screen's recording and undo icons. */
object StudyIcons {
    val Mic = Icons.Filled.Mic
    val Stop = Icons.Filled.Stop
    val Undo = Icons.AutoMirrored.Filled.Undo
}
