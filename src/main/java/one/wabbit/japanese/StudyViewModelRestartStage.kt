/*
 * Calls choose on fresh with null and the current wall-clock time.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.restartStageChoose(fresh: StudySession) = choose(fresh, null, System.currentTimeMillis())
