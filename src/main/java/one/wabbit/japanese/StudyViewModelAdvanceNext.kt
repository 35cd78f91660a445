/*
 * Steps past the current item; the lesson's sentence return and the finish result reach the caller
 * through the two Ref holders, not the return value.
 */
package one.wabbit.japanese

import kotlin.jvm.internal.Ref

/** Records the skip event, finishes the current item and chooses the next session. */
internal suspend fun StudyViewModel.advanceNext(
    skipEvent: StudyEvent?,
    returnBefore: Ref.ObjectRef<SentenceReturn?>,
    old: StudySession,
    rest: Ref.ObjectRef<Pair<String?, TaskRest?>>,
    now: Long,
    skipped: Boolean,
    setAside: Boolean,
    learnerModel: LearnerModel?
): StudySession {
  skipEvent?.let { dao.event(it) }
  // Left null when no presentation is found for old.presentationId.
  returnBefore.element = dao.presentation(old.presentationId)?.let { presentation ->
    dao.sentenceReturn(presentation.lessonId)
  }
  rest.element = finish(now, skipped, setAside)
  // Builds from session rather than old, with steps one higher (4 becomes 5).
  return choose(session.copy(steps = session.steps + 1), learnerModel, now)
}
