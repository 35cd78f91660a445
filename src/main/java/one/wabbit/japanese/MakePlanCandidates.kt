/*
 * Gathers review candidates from the current stage's items, the given recall keys and each
 * sentence's item list.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.makePlanCandidates(
    model: LearnerModel,
    state: StudySession,
    recallKeys: Set<Item>,
    kcs: List<SentenceKcs>,
): List<Candidate> = model.reviewCandidates(itemsOf(state.stage), recallKeys, kcs)
