/*
 * Builds speaking candidates by asking the learner model with the Speaking activity.
 */
package one.wabbit.japanese

internal suspend fun speakingCandidates(model: LearnerModel, speakable: List<SentenceKcs>): List<SentenceCandidate> =
    model.sentenceCandidates(speakable, Activity.Speaking)
