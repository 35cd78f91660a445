/*
 * Shows each emitted Notice as a snackbar and runs its onAction callback when the user taps the
 * action.
 */
package one.wabbit.japanese

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(private val snackbar: SnackbarHostState, private val noticeItem: MutableLongState) : FlowCollector<Notice> {
    override suspend fun emit(value: Notice) {
            // Set before showing, so observers see the item while the snackbar is up.
            noticeItem.longValue = value.item
            // Actions other than "Undo" add a dismiss button and a long duration. showSnackbar
            // suspends until the snackbar closes, so later notices wait their turn.
            val result =
                snackbar.showSnackbar(
                    message = value.text,
                    actionLabel = value.action,
                    withDismissAction = value.action != null && value.action != "Undo",
                    duration = if (value.action != null && value.action != "Undo") SnackbarDuration.Long else SnackbarDuration.Short,
                )
            if (result == SnackbarResult.ActionPerformed) value.onAction?.invoke()
    }
}
