package one.wabbit.japanese

// Showing the Japanese counts as giving up: record the give-up,
// then mark the presentation as revealed. Returns null when the
// presentation no longer exists.
internal class ShowJapanese(private val viewModel: StudyViewModel, private val pid: Long, private val now: Long) {

    suspend operator fun invoke(): Unit? {
        // The give-up is logged before the lookup, so it stays recorded even when null is
        // returned.
        viewModel.dao.event(StudyEvent(presentationId = pid, kind = "GaveUp", at = now))
        val p = viewModel.dao.presentation(pid) ?: return null
        viewModel.dao.updatePresentation(p.copy(revealedAt = now))
        return Unit
    }
}
