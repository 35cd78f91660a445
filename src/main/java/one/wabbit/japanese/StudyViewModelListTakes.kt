/*
 * Lists the entries of takes; a null listFiles result, such as for a non-directory, becomes an
 * empty list.
 */
package one.wabbit.japanese

import java.io.File

internal fun StudyViewModel.listTakes(): List<File> =
  takes.listFiles()?.toList().orEmpty()
