/*
 * Rewrites each stored session from a compatible release onto the current release, then migrates
 * word cards and then scene returns.
 */
package one.wabbit.japanese

internal suspend fun StudyViewModel.migrateSessions() {
  dao.sessions()
    .filter { corpus.compatibleReleases.contains(it.release) }
    .forEach { session ->
      dao.putSession(session.copy(release = corpus.release))
    }
  migrateWordCards()
  migrateSceneReturns()
}
