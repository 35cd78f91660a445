/*
 * Logs a Take event for the presentation, and only at Step.Prompt also sets revealedAt to now when
 * it is still null.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.recordTakeEvent(pid: Long, now: Long, detail: String, step: Step) {
    dao.event(StudyEvent(presentationId = pid, kind = "Take", at = now, detail = detail))
    if (step != Step.Prompt) return
    dao.presentation(pid)?.let { if (it.revealedAt == null) dao.updatePresentation(it.copy(revealedAt = now)) }
}
