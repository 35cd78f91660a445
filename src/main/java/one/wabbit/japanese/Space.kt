package one.wabbit.japanese

import androidx.compose.ui.unit.dp

/** Spacing scale so screens don't hardcode dp and drift: 4/8/16/24. */
object Space {
  /**
   * Each step doubles up to m (4, 8, 16), then l is 1.5 times m.
   */
  val xs = 4.dp
  val s = 8.dp
  val m = 16.dp
  val l = 24.dp

  /** Edge gutter for sheet content. */
  val gutter = 24.dp
}
