/*
 * Records that a presentation was not understood: it logs NotUnderstood feedback and an Explain
 * event, and may also flag one unknown word.
 */
package one.wabbit.japanese

suspend fun StudyViewModel.markNotUnderstood(pid: Long, now: Long, word: Word?): Long? {
    // Any earlier comprehension feedback for this presentation is withdrawn first.
    dao.comprehension(pid)?.let { dao.undoFeedback(it.id, now) }
    // All writes in this call share the same timestamp, now.
    dao.feedback(Feedback(presentationId = pid, kind = "NotUnderstood", createdAt = now))
    dao.event(StudyEvent(presentationId = pid, kind = "Explain", at = now))
    // Returns what dao.feedback gives for the UnknownWord row, or null when no word is passed.
    return word?.let {
        dao.feedback(
            Feedback(
                presentationId = pid,
                kind = "UnknownWord",
                wordStart = it.start,
                createdAt = now,
            )
        )
    }
}
