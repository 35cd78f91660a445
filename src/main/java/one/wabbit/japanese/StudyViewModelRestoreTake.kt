/*
 * Deletes firstFile(pid), the copy recordSaveAudio makes for non-"practice" takes; the delete
 * result is ignored.
 */
package one.wabbit.japanese

internal fun StudyViewModel.restoreTakeDelete(pid: Long) { firstFile(pid).delete() }
