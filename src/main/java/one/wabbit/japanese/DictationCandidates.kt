/*
 * Builds dictation candidates by asking the learner model with the Dictation activity.
 */
package one.wabbit.japanese

internal suspend fun dictationCandidates(model: LearnerModel, kcs: List<SentenceKcs>): List<SentenceCandidate> =
    model.sentenceCandidates(kcs, Activity.Dictation)
