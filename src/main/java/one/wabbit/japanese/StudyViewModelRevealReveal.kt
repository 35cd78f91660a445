/*
 * Matches revealExplain but logs a Reveal event; an earlier revealedAt is kept, never overwritten.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.revealReveal(pid: Long, now: Long): Long {
    dao.presentation(pid)?.let { if (it.revealedAt == null) dao.updatePresentation(it.copy(revealedAt = now)) }
    return dao.event(StudyEvent(presentationId = pid, kind = "Reveal", at = now))
}
