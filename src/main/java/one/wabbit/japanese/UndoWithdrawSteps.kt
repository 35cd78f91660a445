package one.wabbit.japanese

/**
 * Undoes a withdrawal: reverses the prompt's current comprehension
 * feedback if there is one, records it as not understood and logs an
 * Explain event.
 */
internal suspend fun undoWithdrawSteps(d: ProgressDao, pid: Long, now: Long): Long {
    // Any current comprehension feedback is undone before NotUnderstood is recorded; with none,
    // nothing is undone.
    d.comprehension(pid)?.let { d.undoFeedback(it.id, now) }
    d.feedback(
        Feedback(
            presentationId = pid,
            kind = "NotUnderstood",
            createdAt = now,
        )
    )
    return d.event(
        StudyEvent(
            presentationId = pid,
            kind = "Explain",
            at = now,
        )
    )
}
