package one.wabbit.japanese

// Turns a "No" answer into an understood reading and returns the id
// of the final "TakeWanted" event.
internal class UnderstoodAfterAll(private val viewModel: StudyViewModel, private val pid: Long, private val now: Long, private val lesson: Lesson) {

    /**
     * Every step uses the same now, so the undo, the feedback and both events share one timestamp.
     */
    suspend operator fun invoke(): Long {
        // Undo the earlier comprehension feedback before recording
        // the new one.
        viewModel.dao.comprehension(pid)?.let { viewModel.dao.undoFeedback(it.id, now) }
        // Written even when no earlier comprehension existed; then only the undo is skipped.
        viewModel.dao.feedback(Feedback(presentationId = pid, kind = "Understood", createdAt = now))
        viewModel.dao.event(StudyEvent(presentationId = pid, kind = "Withdraw", at = now))
        // An earlier reveal time is kept; revealedAt is set only while still null.
        viewModel.dao.presentation(pid)?.let { p -> if (p.revealedAt == null) viewModel.dao.updatePresentation(p.copy(revealedAt = now)) }
        // Record whether the lesson still wants a take.
        return viewModel.dao.event(StudyEvent(presentationId = pid, kind = "TakeWanted", at = now, detail = if (viewModel.wantsTake(lesson)) "1" else "0"))
    }
}
