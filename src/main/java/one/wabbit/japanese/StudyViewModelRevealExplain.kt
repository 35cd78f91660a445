/*
 * Sets revealedAt to now only if it is still null, then logs an Explain event and returns
 * dao.event's result.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.revealExplain(pid: Long, now: Long): Long {
    dao.presentation(pid)?.let { if (it.revealedAt == null) dao.updatePresentation(it.copy(revealedAt = now)) }
    return dao.event(StudyEvent(presentationId = pid, kind = "Explain", at = now))
}
