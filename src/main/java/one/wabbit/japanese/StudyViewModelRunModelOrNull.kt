/*
 * Awaits modelOrNull and returns Unit, dropping any result it produces.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.runModelOrNull() {
  modelOrNull()
}
