/*
 * Holds the settings screen's fixed texts and back arrow as composable lambdas created once when
 * the file loads, with getters on one internal object. Title and icon take no receiver; the other
 * three take a RowScope receiver.
 */
package one.wabbit.japanese

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val settingsTitleText:
    @Composable (() -> Unit) =
    @Composable {
      Text(
          text = "Settings",
      )
    }

private val settingsBackIcon:
    @Composable (() -> Unit) =
    @Composable {
      // AutoMirrored flips the arrow in right-to-left layouts, and "Back" is the icon's
      // accessibility label.
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
      )
    }

/**
 * The RowScope receiver lets this lambda fill slots typed RowScope.() -> Unit, though the Text
 * uses no RowScope member.
 */
private val exportCorrectionReportsText:
    @Composable
RowScope.() -> Unit =
    @Composable {
      Text(
          text = "Export correction reports",
      )
    }

private val restartText:
    @Composable
RowScope.() -> Unit =
    @Composable {
      Text(
          text = "Restart",
      )
    }

private val cancelText:
    @Composable
RowScope.() -> Unit =
    @Composable {
      Text(
          text = "Cancel",
      )
    }

// Shares the stateless composable lambdas of the settings screen as single instances.
internal object SettingsScreenLabels {
    /**
     * Each read returns the same top-level lambda instance rather than building a new one.
     */
    internal val titleLabel
        get() = settingsTitleText

    internal val backIcon
        get() = settingsBackIcon

    internal val exportCorrectionReportsLabel
        get() = exportCorrectionReportsText

    internal val restartLabel
        get() = restartText

    internal val cancelLabel
        get() = cancelText
}
