/*
 * Chooses a review session from the current session, learner model and clock time.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.chooseForReview(
    learnerModel: LearnerModel?
): StudySession = choose(session, learnerModel, System.currentTimeMillis())
