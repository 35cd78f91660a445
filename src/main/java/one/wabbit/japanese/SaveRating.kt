/*
 * Saves a rating under a key for the session's current item.
 */
package one.wabbit.japanese

suspend fun StudyViewModel.saveRating(key: String, rating: Int) {
    val st = session
    // Throws IllegalArgumentException when the session has no current item.
    replaceRating(st.presentationId, key, rating, requireNotNull(st.currentId), null)
}
