/*
 * Passes session, the optional learner and the current millisecond time to choose.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.chooseSession(learner: LearnerModel?): StudySession =
  choose(session, learner, System.currentTimeMillis())
