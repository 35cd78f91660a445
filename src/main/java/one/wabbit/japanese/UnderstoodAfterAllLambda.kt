package one.wabbit.japanese

// Turns a give-up into an understood reading and returns the id
// of the final "TakeWanted" event.
internal class UnderstoodAfterAllLambda(private val viewModel: StudyViewModel, private val pid: Long, private val now: Long, private val lesson: Lesson) {

    /**
     * Every step uses the same now, so the undo, the feedback and both events share one timestamp.
     */
    suspend operator fun invoke(): Long {
        // Undo the earlier comprehension feedback before recording
        // the new one.
        viewModel.dao.comprehension(this@UnderstoodAfterAllLambda.pid)?.let { it -> viewModel.dao.undoFeedback(it.id, this@UnderstoodAfterAllLambda.now) }
        // Written even when no earlier comprehension existed; then only the undo is skipped.
        viewModel.dao.feedback(Feedback(presentationId = this@UnderstoodAfterAllLambda.pid, kind = "Understood", createdAt = this@UnderstoodAfterAllLambda.now))
        viewModel.dao.event(StudyEvent(presentationId = this@UnderstoodAfterAllLambda.pid, kind = "Withdraw", at = this@UnderstoodAfterAllLambda.now))
        // An earlier reveal time is kept; revealedAt is set only while still null.
        viewModel.dao.presentation(this@UnderstoodAfterAllLambda.pid)?.let { p -> if (p.revealedAt == null) viewModel.dao.updatePresentation(p.copy(revealedAt = this@UnderstoodAfterAllLambda.now)) }
        // Record whether the lesson still wants a take.
        return viewModel.dao.event(StudyEvent(presentationId = this@UnderstoodAfterAllLambda.pid, kind = "TakeWanted", at = this@UnderstoodAfterAllLambda.now, detail = if (this@UnderstoodAfterAllLambda.viewModel.wantsTake(this@UnderstoodAfterAllLambda.lesson)) "1" else "0"))
    }
}
