package one.wabbit.japanese

/**
 * Undoes a withdrawal: reverses the prompt's current comprehension
 * feedback if there is one, records it as not understood and logs an
 * Explain event.
 */
private suspend fun undoWithdrawSteps(d: ProgressDao, pid: Long, now: Long): Long {
    // Any current comprehension feedback is undone before NotUnderstood is recorded; with none,
    // nothing is undone.
    d.comprehension(pid)?.let { d.undoFeedback(it.id, now) }
    d.feedback(
        Feedback(
            promptId = pid,
            kind = "NotUnderstood",
            at = now,
        )
    )
    return d.event(
        StudyEvent(
            promptId = pid,
            type = "Explain",
            timestamp = now,
        )
    )
}
