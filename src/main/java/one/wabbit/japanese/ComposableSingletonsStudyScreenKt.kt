package one.wabbit.japanese

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable lambdas shared by the study screen (button labels, icons and tooltips).
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsStudyScreenKt {
  val lambda1694969283: @Composable () -> Unit = {
    Text("What you heard")
  }
  val lambda599951463: @Composable RowScope.() -> Unit = {
    Text("Show text")
  }
  val lambda733762164: @Composable () -> Unit = {
    Text("Report a problem")
  }
  val lambda1963256621: @Composable () -> Unit = {
    Text("Undo last step")
  }
  val lambda486106457: @Composable RowScope.() -> Unit = {
    Text("Check for reviews")
  }
  val lambda197325761: @Composable () -> Unit = {
    Icon(Icons.Outlined.Info, contentDescription = "About this check")
  }
  /**
   * Shows the shared "Undo last step" label, which matches the contentDescription of the undo icon
   * below. Change both together so the tooltip and the spoken label stay the same.
   */
  val lambda620258432: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(content = lambda1963256621)
  }
  val lambda536679869: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close, back to Home")
  }
  val lambda1631093814: @Composable () -> Unit = {
    Text("Record yourself")
  }
  /**
   * Tooltip text comes from the "Record yourself" label above.
   */
  val lambdaNeg7592445: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(content = lambda1631093814)
  }
  val lambda1314745572: @Composable RowScope.() -> Unit = {
    Text("Close")
  }
  /**
   * Box stacks its children, so the 16dp close icon sits centred over the 30dp spinner. Both
   * signal a check in progress that can be cancelled.
   */
  val lambdaNeg302058112: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      CircularProgressIndicator(modifier = Modifier.size(30.dp), strokeWidth = 2.dp)
      Icon(Icons.Filled.Close, contentDescription = "Cancel speech check", modifier = Modifier.size(16.dp))
    }
  }
  /**
   * The icon has a null contentDescription because the "Record" text beside it already labels the
   * button. maxLines = 1 keeps the label from wrapping in a narrow row.
   */
  val lambdaNeg2098306615: @Composable RowScope.() -> Unit = {
    Icon(StudyIcons.Mic, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(Space.s))
    Text("Record", maxLines = 1)
  }
  val lambdaNeg2039067133: @Composable () -> Unit = {
    Text("What sounds or looks wrong?")
  }
  val lambdaNeg1562464868: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }
  val lambdaNeg2029732325: @Composable RowScope.() -> Unit = {
    Text("Save report")
  }
  val lambdaNeg1825735651: @Composable () -> Unit = {
    Icon(StudyIcons.Undo, contentDescription = "Undo last step")
  }
  val lambdaNeg711174537: @Composable RowScope.() -> Unit = {
    Text("Keep them")
  }
  val lambdaNeg1354572199: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
  val lambdaNeg1359767307: @Composable RowScope.() -> Unit = {
    Text("Pause for today")
  }
  val lambda1369459602: @Composable () -> Unit = {
    Text("Readings")
  }
  val lambda1500717569: @Composable () -> Unit = {
    Icon(StudyIcons.Stop, contentDescription = "Stop recording")
  }
  /**
   * Tooltip text comes from the "Readings" label above.
   */
  val lambda2109793125: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(content = lambda1369459602)
  }
  val lambda1052591980: @Composable RowScope.() -> Unit = {
    Text("Choose a stage")
  }
  /**
   * Same layout as the Record content: the icon is unlabelled because the "Stop" text names the
   * action.
   */
  val lambda799806665: @Composable RowScope.() -> Unit = {
    Icon(StudyIcons.Stop, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(Space.s))
    Text("Stop", maxLines = 1)
  }
}
