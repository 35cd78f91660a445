/*
 * Saves a dictation attempt scored from per-word flags, then stamps the presentation as revealed
 * at the same time.
 */
package one.wabbit.japanese

/** Records a dictation attempt and marks the presentation revealed. */
internal suspend fun StudyViewModel.checkDictationAttempt(
    pid: Long,
    now: Long,
    typed: String,
    words: List<Pair<Boolean, Boolean?>>
) {
  dao.attempt(
      Attempt(
          presentationId = pid,
          kind = "Dictation",
          at = now,
          answer = typed,
          result = Attempt.dictation(words)))
  // If no presentation exists, the attempt stays saved but nothing is revealed.
  val presentation = dao.presentation(pid) ?: return
  // Overwrites any earlier revealedAt.
  dao.updatePresentation(presentation.copy(revealedAt = now))
}
