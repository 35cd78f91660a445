/*
 * Builds a knowledge report from the stage's items, a Japanese-edition flag, and each seen
 * lesson's items under its id.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.knowledge(model: LearnerModel, stage: String, seen: List<Lesson>): KnowledgeReport =
    model.report(itemsOf(stage), edition == Edition.Japanese, seen.map { SentenceKcs(it.id, items(it)) })
