package one.wabbit.japanese

/**
 * Lets an undo be passed as a plain no-argument callback.
 */
private class StudyViewModelUndo(private val viewModel: StudyViewModel) : () -> Unit {
    override fun invoke() = viewModel.undo()
}
