/*
 * Writes a JSON document, indented by two spaces, to the given URI through the app's content
 * resolver.
 */
package one.wabbit.japanese

import android.app.Application
import android.net.Uri
import org.json.JSONObject

suspend fun StudyViewModel.writeReport(uri: Uri, document: JSONObject) {
    // Throws IllegalStateException if the resolver returns no stream.
    val stream = checkNotNull(getApplication<Application>().contentResolver.openOutputStream(uri)) { "Could not export reports" }
    // use closes the writer even when writing throws.
    stream.bufferedWriter().use { it.write(document.toString(2)) }
}
