/*
 * Room DAO of suspend queries and writes over the study tables: sessions, presentations, attempts,
 * feedback, events, memory cards and reviews, schedules, rests, sentence returns, correction
 * reports and page reads. Feedback is undone softly by stamping undoneAt, and the active-feedback
 * queries keep only rows where it is null. Memory reviews use an integer undone flag instead.
 * Renaming a card key takes separate rekeyReviews, rekeySessions and deleteCard calls, and nothing
 * here runs them in one transaction.
 */
package one.wabbit.japanese

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert

@Dao
interface ProgressDao {
  /**
   * Upsert inserts the session, or replaces the row that has the same primary key.
   */
  @Upsert
  suspend fun putSession(session: StudySession)

  /**
   * With no order by, SQL does not fix which row comes back when several sessions exist.
   */
  @Query("select * from session limit 1")
  suspend fun session(): StudySession?

  @Query("select * from session")
  suspend fun sessions(): List<StudySession>

  /**
   * Counts undone presentations too, because there is no filter on undone.
   */
  @Query("select count(*) from presentations where stage = 'read'")
  suspend fun completed(): Int

  @Query("select * from session where release = :release and stage = :stage limit 1")
  suspend fun stageSession(release: String, stage: String): StudySession?

  @Query("select * from feedback where presentationId = :id and undoneAt is null order by at desc limit 1")
  suspend fun comprehension(id: Long): Feedback?

  @Insert
  suspend fun show(presentation: Presentation): Long

  @Insert
  suspend fun attempt(attempt: Attempt): Long

  /**
   * Update matches by primary key and changes nothing if that row is missing.
   */
  @Update
  suspend fun updatePresentation(presentation: Presentation)

  @Insert
  suspend fun feedback(feedback: Feedback): Long

  /**
   * Counts every feedback row, undone ones included.
   */
  @Query("select count(*) from feedback")
  suspend fun feedbackCount(): Int

  @Insert
  suspend fun event(event: StudyEvent): Long

  /**
   * Active marks come oldest first, while comprehension takes only the newest one.
   */
  @Query("select * from feedback where presentationId = :id and undoneAt is null order by at")
  suspend fun marks(id: Long): List<Feedback>

  @Upsert
  suspend fun putPageRead(read: PageRead)

  @Query("select * from page_reads")
  suspend fun pageReads(): List<PageRead>

  /**
   * The count becomes the next zero-based position: a session with three presentations gives 3 to
   * the next one. Undone presentations still count.
   */
  @Query("select count(*) from presentations where sessionId = :sessionId")
  suspend fun nextPresentationPosition(sessionId: String): Int

  /**
   * Only active feedback rated 1 counts, and distinct folds repeats into one lesson id.
   */
  @Query("select distinct lessonId from feedback where lessonId is not null and rating = 1 and undoneAt is null")
  suspend fun understoodLessons(): List<String>

  @Query("select * from memory_cards")
  suspend fun cards(): List<MemoryCard>

  @Upsert
  suspend fun card(card: MemoryCard)

  /**
   * key is quoted because it is an SQL keyword.
   */
  @Query("select * from memory_cards where `key` = :key")
  suspend fun card(key: String): MemoryCard?

  @Query("select * from memory_reviews where undone = 0")
  suspend fun activeRatings(): List<MemoryReview>

  @Insert
  suspend fun memoryReview(review: MemoryReview): Long

  @Update
  suspend fun updateRating(review: MemoryReview)

  /**
   * Unlike activeRatings, this returns the newest review even if it is undone.
   */
  @Query("select * from memory_reviews where presentationId = :presentation and cardKey = :key order by at desc limit 1")
  suspend fun latestRating(presentation: Long, key: String): MemoryReview?

  @Query("select * from presentations where undone = 0")
  suspend fun activePresentations(): List<Presentation>

  @Query("select * from attempts")
  suspend fun attempts(): List<Attempt>

  @Query("select * from feedback where undoneAt is null")
  suspend fun modelFeedback(): List<Feedback>

  @Upsert
  suspend fun schedule(schedule: ReviewSchedule)

  @Query("select * from review_schedules")
  suspend fun schedules(): List<ReviewSchedule>

  @Insert
  suspend fun report(report: CorrectionReport)

  @Query("select * from correction_reports order by at desc")
  suspend fun reports(): List<CorrectionReport>

  @Query("select * from presentations where id = :id")
  suspend fun presentation(id: Long): Presentation?

  @Query("select * from attempts where presentationId = :id order by at")
  suspend fun attempts(id: Long): List<Attempt>

  /**
   * Includes undone feedback, oldest first, unlike marks.
   */
  @Query("select * from feedback where presentationId = :id order by at")
  suspend fun feedbackEver(id: Long): List<Feedback>

  @Query("select * from events where presentationId = :id order by at")
  suspend fun events(id: Long): List<StudyEvent>

  @Query("select * from events order by at")
  suspend fun evidenceEvents(): List<StudyEvent>

  /**
   * Aliased to lesson and at so Room can map each row by column name; undone presentations count
   * toward the latest time.
   */
  @Query("select lessonId as lesson, max(at) as at from presentations group by lessonId order by lesson")
  suspend fun lastShown(): List<LessonTime>

  @Query("select distinct lessonId from presentations where id != :except")
  suspend fun shownLessons(except: Long): List<String>

  @Upsert
  suspend fun putRest(rest: TaskRest)

  /**
   * Keys come from Rests.key, for example "Read:42".
   */
  @Query("select * from rests where `key` = :key")
  suspend fun rest(key: String): TaskRest?

  @Query("delete from rests where `key` = :key")
  suspend fun deleteRest(key: String)

  @Query("select * from rests")
  suspend fun rests(): List<TaskRest>

  @Query("update memory_reviews set cardKey = :renamed where cardKey = :old")
  suspend fun rekeyReviews(old: String, renamed: String)

  @Query("update session set memoryKey = :renamed where memoryKey = :old")
  suspend fun rekeySessions(old: String, renamed: String)

  @Query("delete from memory_cards where `key` = :key")
  suspend fun deleteCard(key: String)

  /**
   * Deletes every schedule row.
   */
  @Query("delete from review_schedules")
  suspend fun clearSchedules()

  @Upsert
  suspend fun putReturn(item: SentenceReturn)

  @Query("select * from returns where lessonId = :lessonId")
  suspend fun sentenceReturn(lessonId: String): SentenceReturn?

  @Query("select * from returns where parked = 0 order by readAt")
  suspend fun returns(): List<SentenceReturn>

  @Query("delete from returns where lessonId = :lessonId")
  suspend fun deleteReturn(lessonId: String)

  /**
   * The row stays, so feedbackEver and feedbackCount still see it, while the active queries skip
   * it.
   */
  @Query("update feedback set undoneAt = :at where id = :id")
  suspend fun undoFeedback(id: Long, at: Long)

  /**
   * Deletes the row outright, so no query sees it afterwards.
   */
  @Query("delete from feedback where id = :id")
  suspend fun withdrawFeedback(id: Long)
}
