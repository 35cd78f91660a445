package one.wabbit.japanese

/**
 * Any value from `kanji` is not returned.
 */
private fun StudyViewModel.runKanji() {
  kanji()
}
