package one.wabbit.japanese

// Rebuilds the session's plan for review: the given entries come
// first, then the resume entry if there is one, then whatever the
// plan already held. The rebuilt session is handed to `choose`.
internal class ReviewOnly(private val viewModel: StudyViewModel, private val entries: List<PlanEntry>, private val resume: PlanEntry?, private val now: Long) {

    suspend operator fun invoke(): StudySession {
        // listOfNotNull drops a null resume, and the existing plan is decoded and re-encoded after
        // the new entries.
        return viewModel.choose(viewModel.session.copy(plan = Plan.encode(entries + listOfNotNull(resume) + Plan.decode(viewModel.session.plan))), null, now)
    }
}
