/*
 * Runs a first check for pid: gets samples, hands them to recognize, sends ordinary failures to
 * checkFailed, and finally clears that pid's firstChecks entry if it still holds this job.
 */
package one.wabbit.japanese

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun StudyViewModel.runFirstCheck(
    samples: FloatArray?,
    token: Long,
    lesson: Lesson,
    pid: Long,
    detail: String,
    job: Ref.ObjectRef<Job>
) {
    try {
        try {
            // Samples passed in skip the blocking audio read; otherwise checkFirstAudio runs on
            // the IO dispatcher.
            val fs = samples ?: withContext(Dispatchers.IO) { checkFirstAudio(pid) }
            recognize(token, fs, lesson, pid, detail)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed check.
            throw cause
        } catch (cause: Exception) {
            checkFailed(token, cause)
        }
    } finally {
        clearFirstCheck(pid, job)
    }
}

// Only drop the entry if it still belongs to this job.
private fun StudyViewModel.clearFirstCheck(pid: Long, job: Ref.ObjectRef<Job>) {
    val current = firstChecks[pid]
    val expected = job.element
        ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized")
    if (current === expected) {
        firstChecks.remove(pid)
    }
}
