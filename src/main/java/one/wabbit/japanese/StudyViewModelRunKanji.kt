/*
 * Calls kanji directly; this wrapper neither suspends nor returns a value.
 */
package one.wabbit.japanese

internal fun StudyViewModel.runKanji() {
  kanji()
}
