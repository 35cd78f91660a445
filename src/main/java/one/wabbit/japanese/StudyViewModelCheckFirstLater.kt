/*
 * Deletes a check file and ignores the Boolean that File.delete returns.
 */
package one.wabbit.japanese

import java.io.File

internal fun deleteCheckFile(file: File) {
    file.delete()
}
