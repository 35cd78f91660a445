package one.wabbit.japanese

// Reopens the previous presentation: logs an "Undo" event, clears
// its state, restores what it replaced and points the session back
// at it. The rebuilt session is saved and returned.
internal class ReopenPrevious(private val viewModel: StudyViewModel, private val prev: StudyViewModel.Previous, private val now: Long) {

    /**
     * The memoryKey comes from prev.session. The resume entry's detail joins the current
     * presentationId and memoryKey with "|", using empty text when memoryKey is null.
     */
    suspend operator fun invoke(): StudySession {
        val dao = viewModel.dao
        // Throws before any event is written when the presentation is gone.
        val p = requireNotNull(dao.presentation(prev.presentationId))

        dao.event(StudyEvent(presentationId = p.id, kind = "Undo", at = now))
        dao.updatePresentation(p.copy(completedAt = null))
        // Restore the rest that was replaced, or delete it when
        // there was none before.
        prev.restKey?.let { key -> prev.rest?.let { dao.putRest(it) } ?: dao.deleteRest(key) }
        // For reading, restore the earlier return of the lesson,
        // or delete the return when there was none.
        if (p.activity == "Read") { prev.returnBefore?.let { dao.putReturn(it) } ?: dao.deleteReturn(p.lessonId) }
        // The item currently shown goes to the front of the plan
        // as a resume entry so it is not lost.
        val session = viewModel.session.copy(currentId = p.lessonId, currentIsReview = p.isReview, presentationId = p.id, memoryKey = prev.session.memoryKey, plan = Plan.encode(listOfNotNull(viewModel.session.currentId?.let { PlanEntry("Resume", it, "${viewModel.session.presentationId}|${viewModel.session.memoryKey ?: ""}") }) + Plan.decode(viewModel.session.plan)))
        // Saved before returning, so the store and the caller get the same session.
        dao.putSession(session)
        return session
    }
}
