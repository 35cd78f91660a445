package one.wabbit.japanese

/**
 * The review queue's due size under the current model and the session
 * stage's items: the number of candidates scoring at least 0.003.
 */
internal fun updateDueCount(m: LearnerModel, vm: StudyViewModel, seen: List<Lesson>): Int {
    val stage = vm.session.stage
    val s = vm.itemsOf(stage)
    val sents = seen.map { SentenceKcs(it.id, it.items()) }
    val cands = m.reviewCandidates(s, emptySet(), sents)
    // The threshold is inclusive, so a score of exactly 0.003 counts as due.
    return cands.count { it.score >= LearnerModel.REVIEW_THRESHOLD }
}
