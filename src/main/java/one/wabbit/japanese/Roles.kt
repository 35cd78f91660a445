/*
 * Provides named text styles read from the current MaterialTheme typography at composition time.
 * translation enlarges bodyLarge to 19sp with a 28sp line height.
 */
package one.wabbit.japanese

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

object Roles {
    val translation @Composable get() =
        MaterialTheme.typography.bodyLarge.merge(TextStyle(fontSize = 19.sp, lineHeight = 28.sp))
    val title @Composable get() = MaterialTheme.typography.titleMedium
    val body @Composable get() = MaterialTheme.typography.bodyLarge
    val supporting @Composable get() = MaterialTheme.typography.bodyMedium
    val label @Composable get() = MaterialTheme.typography.labelLarge
    val meta @Composable get() = MaterialTheme.typography.labelMedium
}
