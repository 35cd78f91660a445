/*
 * Withdraws the presentation's comprehension feedback and adds a new "Understood" one. It
 * withdraws mark only if it is among this presentation's marks, then logs a Restore event and
 * returns what dao.event returns.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.restoreComprehension(pid: Long, now: Long, mark: Long?): Long {
    dao.comprehension(pid)?.let { dao.withdrawFeedback(it.id) }
    dao.feedback(Feedback(presentationId = pid, kind = "Understood", createdAt = now))
    if (mark != null && dao.marks(pid).any { it.id == mark }) dao.withdrawFeedback(mark)
    return dao.event(StudyEvent(presentationId = pid, kind = "Restore", at = now))
}
