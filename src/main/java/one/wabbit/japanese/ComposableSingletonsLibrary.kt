package one.wabbit.japanese

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Kept as a top-level val so every caller receives the same lambda instance. Compose can then
 * treat the slot parameter as unchanged and skip recomposition. The "Back" description is what
 * accessibility services announce.
 */
private val backIcon:
    @Composable (() -> Unit) =
    @Composable {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
      )
    }

private val backIconInLibraryList:
    @Composable (() -> Unit) =
    @Composable {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
      )
    }

private val playIcon:
    @Composable (() -> Unit) =
    @Composable {
      Icon(
          imageVector = Icons.Filled.PlayArrow,
          contentDescription = "Play",
      )
    }

private val backIconInLibraryTopBar:
    @Composable (() -> Unit) =
    @Composable {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
      )
    }

/**
 * The receiver makes this usable only as a lazy list item. The test tag lets UI tests find where
 * the page body ends. The 1 dp height keeps it from being zero-sized.
 */
private val pageBodyEndSpacer: @Composable
LazyItemScope.() -> Unit =
    @Composable {
      Spacer(Modifier.height(1.dp).testTag("page-body-end"))
    }

/**
 * The RowScope receiver matches the content slot of a material3 Button.
 */
private val closeButtonText:
    @Composable
RowScope.() -> Unit =
    @Composable {
      Text(
          text = "Close",
      )
    }

private val playButtonText:
    @Composable
RowScope.() -> Unit =
    @Composable {
      Text(
          text = "Play",
      )
    }

private val playSentenceIcon:
    @Composable (() -> Unit) =
    @Composable {
      Icon(
          imageVector = Icons.Filled.PlayArrow,
          contentDescription = "Play sentence",
      )
    }

// Shares the stateless composable lambdas of the library screens as single instances.
@Suppress("ObjectPropertyName")
internal object `ComposableSingletons$LibraryKt` {
    /**
     * Each getter returns the stored value and never builds a new lambda, so the reference is the
     * same on every read.
     */
    internal val `lambda$982584714`
        get() = backIcon

    internal val `lambda$-1695533505`
        get() = backIconInLibraryList

    internal val `lambda$1262734431`
        get() = playIcon

    internal val `lambda$1408790478`
        get() = backIconInLibraryTopBar

    internal val `lambda$-1379595893`
        get() = pageBodyEndSpacer

    internal val `lambda$1987410753`
        get() = closeButtonText

    internal val `lambda$-1820482817`
        get() = playButtonText

    internal val `lambda$66132151`
        get() = playSentenceIcon
}
