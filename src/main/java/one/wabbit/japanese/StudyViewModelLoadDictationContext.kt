package one.wabbit.japanese

/**
 * Built from `corpus.lessons` as they are when this is called.
 */
private fun StudyViewModel.loadDictationContext(): Dictation.Context =
  Dictation.Context(corpus.lessons)
