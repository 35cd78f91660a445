/*
 * Holds fixed home screen text as composable lambdas, built once with the object and shared by
 * every caller.
 */
package one.wabbit.japanese

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content for the home screen.
internal object HomeScreenLabels {
  val continueButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Continue")
  }

  val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  /**
   * Has no RowScope receiver, unlike the button labels.
   */
  val stageDialogTitle: @Composable () -> Unit = {
    Text("Stage")
  }
}
