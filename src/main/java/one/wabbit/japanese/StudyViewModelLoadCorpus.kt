/*
 * Suspends while corpora loads the corpus for the current edition.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.loadCorpus(): Corpus =
  corpora.load(edition)
