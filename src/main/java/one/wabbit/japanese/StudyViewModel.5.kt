package one.wabbit.japanese

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StudyViewModel(application: Application) : AndroidViewModel(application) {
  lateinit var session: StudySession
    private set

  private val mutable = MutableStateFlow(StudyUi(loading = true))
  private val mutex = Mutex()
  // The operation that last failed, kept so it can be retried; null when there is nothing to retry.
  private var retryBlock: (suspend () -> Unit)? = null

  private fun action(block: suspend () -> Unit) {
    // Calls made while another action is running are dropped, not queued.
    if (mutable.value.busy) return
    mutable.update {
      it.copy(
        busy = true,
        // a playback failure stays visible while the action runs
        failure = if (it.failureIsPlayback) it.failure else null,
        skipProtected = false
      )
    }
    viewModelScope.launch {
      mutex.withLock {
        try {
          block()
          retryBlock = null
        } catch (cancelled: CancellationException) {
          // Cancellation is rethrown so that a cleared scope is not reported as a failed save or
          // load.
          throw cancelled
        } catch (e: Exception) {
          retryBlock = block
          mutable.update {
            // With no lesson yet, the failure came from opening the course, so it is shown as a
            // load error.
            if (it.lesson == null)
              it.copy(
                loading = false,
                loadError = "Couldn't open the course: " + (e.message ?: "unknown error"),
                skipProtected = true
              )
            else
              it.copy(
                failure = "Couldn't save that. Try again.",
                failureIsPlayback = false,
                skipProtected = true
              )
          }
        } finally {
          // Runs on success, failure and cancellation, so busy never stays set.
          mutable.update { it.copy(busy = false) }
        }
      }
    }
  }

  // Re-runs the operation that last failed.
  fun retry() {
    val block = retryBlock ?: return
    retryBlock = null
    // Shows the loading state only when no lesson has loaded yet.
    mutable.update { it.copy(loading = it.lesson == null, loadError = null, failure = null, skipProtected = false) }
    action(block)
  }

  // Clears a failure without retrying.
  fun dismissFailure() {
    retryBlock = null
    mutable.update { it.copy(failure = null, failureIsPlayback = false, skipProtected = false) }
  }
}
