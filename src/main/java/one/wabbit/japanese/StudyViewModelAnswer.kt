package one.wabbit.japanese

/** Records whether the sentence was understood; if so, marks it revealed and logs whether a take is wanted. */
internal suspend fun StudyViewModel.answer(pid: Long, yes: Boolean, now: Long, lesson: Lesson) {
  dao.feedback(
      Feedback(presentationId = pid, kind = if (yes) "Understood" else "NotUnderstood", createdAt = now))
  // A misunderstood sentence records feedback only.
  if (!yes) return
  // An earlier reveal time is kept, not overwritten.
  dao.presentation(pid)?.let { if (it.revealedAt == null) dao.updatePresentation(it.copy(revealedAt = now)) }
  val wants = if (wantsTake(lesson)) "1" else "0"
  dao.event(StudyEvent(presentationId = pid, kind = "TakeWanted", at = now, detail = wants))
}
