package one.wabbit.japanese

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Records the time of every press, observed in the initial pass before children consume it.
private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackLastTouch(lastTouch: androidx.compose.runtime.MutableLongState) {
    // There is no exit; this runs until the pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Uses uptime, so wall-clock changes do not affect it.
        if (event.type == PointerEventType.Press) lastTouch.longValue = android.os.SystemClock.uptimeMillis()
    }
}
