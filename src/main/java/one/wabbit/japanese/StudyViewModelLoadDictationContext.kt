/*
 * Builds a dictation context from the lessons of corpus, so corpus must already be set.
 */
package one.wabbit.japanese

internal fun StudyViewModel.loadDictationContext(): Dictation.Context =
  Dictation.Context(corpus.lessons)
