/*
 * Keeps the item sheet's icons and button contents as composable lambdas built once in one object.
 * It then exposes each button content through a RowScope extension function that calls the stored
 * lambda with its own receiver. The icons take no receiver, while the button contents need the
 * RowScope a Material button content slot provides. Callers go through the named functions, so
 * changing a label's text or layout here changes it wherever that function is called.
 */
package one.wabbit.japanese

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content for the item sheet.
internal object ItemSheetLabels {
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * These icons are the only content of their controls, so their content descriptions are what
   * screen readers announce.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close")
  }

  val unmarkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Unmark")
  }

  val didNotKnowButtonLabel: @Composable RowScope.() -> Unit = {
    Text("I didn't know this")
  }

  /**
   * Has the same text as the grammar and kanji labels but is kept separate, so each can change
   * alone.
   */
  val wordOpenPageButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Open page")
  }

  val notUnclearButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Not unclear")
  }

  val unclearButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Unclear")
  }

  val grammarOpenPageButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Open page")
  }

  /**
   * Icon, spacer and text follow in row order; the icon has no content description because the
   * text beside it names the action.
   */
  val playButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(Space.s))
    Text("Play")
  }

  val openSceneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Open scene")
  }

  val kanjiOpenPageButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Open page")
  }

  val reportProblemButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Report a problem")
  }
}

// The item sheet's button contents, by the names its actions call.
@Composable internal fun RowScope.UnknownWordLabel() = ItemSheetLabels.unmarkButtonLabel(this)
/**
 * Hands this RowScope receiver to the stored lambda, which needs it as its receiver.
 */
@Composable internal fun RowScope.UnknownWordOutlinedLabel() = ItemSheetLabels.didNotKnowButtonLabel(this)
@Composable internal fun RowScope.WordOpenPageLabel() = ItemSheetLabels.wordOpenPageButtonLabel(this)
/**
 * As with the unknown-word pair, the plain name gives the reversing text and the outlined name
 * gives the marking text.
 */
@Composable internal fun RowScope.UnclearLabel() = ItemSheetLabels.notUnclearButtonLabel(this)
@Composable internal fun RowScope.UnclearOutlinedLabel() = ItemSheetLabels.unclearButtonLabel(this)
@Composable internal fun RowScope.GrammarOpenPageLabel() = ItemSheetLabels.grammarOpenPageButtonLabel(this)
@Composable internal fun RowScope.SheetPlayLabel() = ItemSheetLabels.playButtonContent(this)
@Composable internal fun RowScope.SceneOpenLabel() = ItemSheetLabels.openSceneButtonLabel(this)
@Composable internal fun RowScope.KanjiOpenPageLabel() = ItemSheetLabels.kanjiOpenPageButtonLabel(this)
@Composable internal fun RowScope.ReportLabel() = ItemSheetLabels.reportProblemButtonLabel(this)
