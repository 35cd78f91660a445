package one.wabbit.japanese

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult

internal class NoticeCollector(private val snackbar: androidx.compose.material3.SnackbarHostState, private val noticeItem: androidx.compose.runtime.MutableLongState) : kotlinx.coroutines.flow.FlowCollector<one.wabbit.japanese.Notice> {
    override suspend fun emit(value: one.wabbit.japanese.Notice) {
            // This is set first because showSnackbar suspends until the snackbar closes.
            noticeItem.longValue = value.item
            // Actions other than Undo get a close button and Long duration; all others are Short.
            val result =
                snackbar.showSnackbar(
                    message = value.text,
                    actionLabel = value.action,
                    withDismissAction = value.action != null && value.action != "Undo",
                    duration = if (value.action != null && value.action != "Undo") SnackbarDuration.Long else SnackbarDuration.Short,
                )
            // A timeout or dismissal skips onAction.
            if (result == SnackbarResult.ActionPerformed) value.onAction?.invoke()
    }
}
