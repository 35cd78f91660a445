package one.wabbit.japanese

/** Records giving up on dictation and marks the presentation revealed. */
internal suspend fun StudyViewModel.checkDictationGaveUp(pid: Long, now: Long) {
  dao.event(StudyEvent(presentationId = pid, kind = "GaveUp", at = now))
  // The GaveUp event is kept even when no presentation is found.
  val presentation = dao.presentation(pid) ?: return
  dao.updatePresentation(presentation.copy(revealedAt = now))
}
