package one.wabbit.japanese

internal suspend fun StudyViewModel.chooseInTransaction(
    target: StudySession,
    learnerModel: LearnerModel?
): StudySession {
    // Park the current session in the slot reserved for its stage.
    dao.putSession(session.copy(slot = 10 + StudyViewModel.STAGES.indexOf(session.stage)))
    // A target with a current item is resumed and stored without choosing again.
    if (target.currentId != null) {
        dao.putSession(target)
        return target
    }
    return choose(target, learnerModel, System.currentTimeMillis())
}
