package one.wabbit.japanese

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
class ProgressDao_Impl(__db: RoomDatabase) : ProgressDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStudySession: EntityInsertAdapter<StudySession>

  private val __insertAdapterOfPresentation: EntityInsertAdapter<Presentation>

  private val __insertAdapterOfFeedback: EntityInsertAdapter<Feedback>

  private val __insertAdapterOfReviewSchedule: EntityInsertAdapter<ReviewSchedule>

  private val __insertAdapterOfMemoryCard: EntityInsertAdapter<MemoryCard>

  private val __insertAdapterOfMemoryReview: EntityInsertAdapter<MemoryReview>

  private val __insertAdapterOfAttempt: EntityInsertAdapter<Attempt>

  private val __insertAdapterOfStudyEvent: EntityInsertAdapter<StudyEvent>

  private val __insertAdapterOfSentenceReturn: EntityInsertAdapter<SentenceReturn>

  private val __insertAdapterOfTaskRest: EntityInsertAdapter<TaskRest>

  private val __insertAdapterOfPageRead: EntityInsertAdapter<PageRead>

  private val __insertAdapterOfCorrectionReport: EntityInsertAdapter<CorrectionReport>

  private val __updateAdapterOfPresentation: EntityDeleteOrUpdateAdapter<Presentation>

  private val __updateAdapterOfMemoryReview: EntityDeleteOrUpdateAdapter<MemoryReview>
  init {
    this.__db = __db
    this.__insertAdapterOfStudySession = object : EntityInsertAdapter<StudySession>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `session` (`slot`,`id`,`release`,`stage`,`nextNew`,`steps`,`reviewGroup`,`reviewOffset`,`lastReviewStep`,`currentId`,`currentIsReview`,`presentationId`,`memoryKey`,`plan`,`planAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudySession) {
        statement.bindLong(1, entity.slot.toLong())
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.release)
        statement.bindText(4, entity.stage)
        statement.bindLong(5, entity.nextNew.toLong())
        statement.bindLong(6, entity.steps.toLong())
        val __tmpReviewGroup: String? = entity.reviewGroup
        if (__tmpReviewGroup == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, __tmpReviewGroup)
        }
        statement.bindLong(8, entity.reviewOffset.toLong())
        statement.bindLong(9, entity.lastReviewStep.toLong())
        val __tmpCurrentId: String? = entity.currentId
        if (__tmpCurrentId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, __tmpCurrentId)
        }
        val _tmp: Int = if (entity.currentIsReview) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.presentationId)
        val __tmpMemoryKey: String? = entity.memoryKey
        if (__tmpMemoryKey == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, __tmpMemoryKey)
        }
        statement.bindText(14, entity.plan)
        statement.bindLong(15, entity.planAt.toLong())
      }
    }
    this.__insertAdapterOfPresentation = object : EntityInsertAdapter<Presentation>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `presentations` (`id`,`sessionId`,`release`,`lessonId`,`position`,`shownAt`,`revealedAt`,`completedAt`,`audioPlays`,`isReview`,`undone`,`activity`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Presentation) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.release)
        statement.bindText(4, entity.lessonId)
        statement.bindLong(5, entity.position.toLong())
        statement.bindLong(6, entity.shownAt)
        val __tmpRevealedAt: Long? = entity.revealedAt
        if (__tmpRevealedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, __tmpRevealedAt)
        }
        val __tmpCompletedAt: Long? = entity.completedAt
        if (__tmpCompletedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, __tmpCompletedAt)
        }
        statement.bindLong(9, entity.audioPlays.toLong())
        val _tmp: Int = if (entity.isReview) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.undone) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindText(12, entity.activity)
      }
    }
    this.__insertAdapterOfFeedback = object : EntityInsertAdapter<Feedback>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `feedback` (`id`,`presentationId`,`kind`,`wordStart`,`createdAt`,`target`,`undoneAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Feedback) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.presentationId)
        statement.bindText(3, entity.kind)
        val __tmpWordStart: Int? = entity.wordStart
        if (__tmpWordStart == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, __tmpWordStart.toLong())
        }
        statement.bindLong(5, entity.createdAt)
        val __tmpTarget: String? = entity.target
        if (__tmpTarget == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, __tmpTarget)
        }
        val __tmpUndoneAt: Long? = entity.undoneAt
        if (__tmpUndoneAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, __tmpUndoneAt)
        }
      }
    }
    this.__insertAdapterOfReviewSchedule = object : EntityInsertAdapter<ReviewSchedule>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `schedule` (`groupId`,`sessionId`,`dueStep`,`dueAt`,`flags`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReviewSchedule) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.dueStep.toLong())
        statement.bindLong(4, entity.dueAt)
        statement.bindLong(5, entity.flags.toLong())
      }
    }
    this.__insertAdapterOfMemoryCard = object : EntityInsertAdapter<MemoryCard>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `memory_cards` (`key`,`kind`,`label`,`identity`,`sourceLesson`,`lastLesson`,`stability`,`difficulty`,`state`,`lastReview`,`dueAt`,`reviews`,`lapses`,`deferredUntil`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryCard) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.label)
        statement.bindText(4, entity.identity)
        statement.bindText(5, entity.sourceLesson)
        statement.bindText(6, entity.lastLesson)
        statement.bindDouble(7, entity.stability)
        statement.bindDouble(8, entity.difficulty)
        statement.bindLong(9, entity.state.toLong())
        statement.bindLong(10, entity.lastReview)
        statement.bindLong(11, entity.dueAt)
        statement.bindLong(12, entity.reviews.toLong())
        statement.bindLong(13, entity.lapses.toLong())
        statement.bindLong(14, entity.deferredUntil)
      }
    }
    this.__insertAdapterOfMemoryReview = object : EntityInsertAdapter<MemoryReview>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `memory_reviews` (`id`,`cardKey`,`presentationId`,`rating`,`at`,`beforeJson`,`afterJson`,`algorithm`,`undone`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryReview) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.cardKey)
        statement.bindLong(3, entity.presentationId)
        statement.bindLong(4, entity.rating.toLong())
        statement.bindLong(5, entity.at)
        statement.bindText(6, entity.beforeJson)
        statement.bindText(7, entity.afterJson)
        statement.bindText(8, entity.algorithm)
        val _tmp: Int = if (entity.undone) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    this.__insertAdapterOfAttempt = object : EntityInsertAdapter<Attempt>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `attempts` (`id`,`presentationId`,`kind`,`at`,`answer`,`result`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Attempt) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.presentationId)
        statement.bindText(3, entity.kind)
        statement.bindLong(4, entity.at)
        statement.bindText(5, entity.answer)
        statement.bindText(6, entity.result)
      }
    }
    this.__insertAdapterOfStudyEvent = object : EntityInsertAdapter<StudyEvent>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `events` (`id`,`presentationId`,`kind`,`at`,`detail`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyEvent) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.presentationId)
        statement.bindText(3, entity.kind)
        statement.bindLong(4, entity.at)
        statement.bindText(5, entity.detail)
      }
    }
    this.__insertAdapterOfSentenceReturn = object : EntityInsertAdapter<SentenceReturn>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `returns` (`lessonId`,`presentationId`,`readAt`,`dueAt`,`failures`,`parked`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SentenceReturn) {
        statement.bindText(1, entity.lessonId)
        statement.bindLong(2, entity.presentationId)
        statement.bindLong(3, entity.readAt)
        val __tmpDueAt: Long? = entity.dueAt
        if (__tmpDueAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, __tmpDueAt)
        }
        statement.bindLong(5, entity.failures.toLong())
        val _tmp: Int = if (entity.parked) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    this.__insertAdapterOfTaskRest = object : EntityInsertAdapter<TaskRest>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `rests` (`key`,`until`,`skips`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskRest) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.until)
        statement.bindLong(3, entity.skips.toLong())
      }
    }
    this.__insertAdapterOfPageRead = object : EntityInsertAdapter<PageRead>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `page_reads` (`slug`,`version`,`readAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PageRead) {
        statement.bindText(1, entity.slug)
        statement.bindLong(2, entity.version.toLong())
        statement.bindLong(3, entity.readAt)
      }
    }
    this.__insertAdapterOfCorrectionReport = object : EntityInsertAdapter<CorrectionReport>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `correction_reports` (`id`,`lessonId`,`release`,`audioSha256`,`category`,`detail`,`at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CorrectionReport) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.lessonId)
        statement.bindText(3, entity.release)
        statement.bindText(4, entity.audioSha256)
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.detail)
        statement.bindLong(7, entity.at)
      }
    }
    this.__updateAdapterOfPresentation = object : EntityDeleteOrUpdateAdapter<Presentation>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `presentations` SET `id` = ?,`sessionId` = ?,`release` = ?,`lessonId` = ?,`position` = ?,`shownAt` = ?,`revealedAt` = ?,`completedAt` = ?,`audioPlays` = ?,`isReview` = ?,`undone` = ?,`activity` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Presentation) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.release)
        statement.bindText(4, entity.lessonId)
        statement.bindLong(5, entity.position.toLong())
        statement.bindLong(6, entity.shownAt)
        val __tmpRevealedAt: Long? = entity.revealedAt
        if (__tmpRevealedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, __tmpRevealedAt)
        }
        val __tmpCompletedAt: Long? = entity.completedAt
        if (__tmpCompletedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, __tmpCompletedAt)
        }
        statement.bindLong(9, entity.audioPlays.toLong())
        val _tmp: Int = if (entity.isReview) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.undone) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindText(12, entity.activity)
        statement.bindLong(13, entity.id)
      }
    }
    this.__updateAdapterOfMemoryReview = object : EntityDeleteOrUpdateAdapter<MemoryReview>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `memory_reviews` SET `id` = ?,`cardKey` = ?,`presentationId` = ?,`rating` = ?,`at` = ?,`beforeJson` = ?,`afterJson` = ?,`algorithm` = ?,`undone` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryReview) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.cardKey)
        statement.bindLong(3, entity.presentationId)
        statement.bindLong(4, entity.rating.toLong())
        statement.bindLong(5, entity.at)
        statement.bindText(6, entity.beforeJson)
        statement.bindText(7, entity.afterJson)
        statement.bindText(8, entity.algorithm)
        val _tmp: Int = if (entity.undone) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.id)
      }
    }
  }

  public override suspend fun putSession(session: StudySession): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudySession.insert(_connection, session)
  }

  public override suspend fun show(presentation: Presentation): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPresentation.insertAndReturnId(_connection, presentation)
    _result
  }

  public override suspend fun feedback(feedback: Feedback): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFeedback.insertAndReturnId(_connection, feedback)
    _result
  }

  public override suspend fun schedule(schedule: ReviewSchedule): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReviewSchedule.insert(_connection, schedule)
  }

  public override suspend fun card(card: MemoryCard): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryCard.insert(_connection, card)
  }

  public override suspend fun memoryReview(review: MemoryReview): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoryReview.insertAndReturnId(_connection, review)
    _result
  }

  public override suspend fun attempt(attempt: Attempt): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfAttempt.insertAndReturnId(_connection, attempt)
    _result
  }

  public override suspend fun event(event: StudyEvent): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfStudyEvent.insertAndReturnId(_connection, event)
    _result
  }

  public override suspend fun putReturn(item: SentenceReturn): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSentenceReturn.insert(_connection, item)
  }

  public override suspend fun putRest(rest: TaskRest): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskRest.insert(_connection, rest)
  }

  public override suspend fun putPageRead(read: PageRead): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPageRead.insert(_connection, read)
  }

  public override suspend fun report(report: CorrectionReport): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCorrectionReport.insert(_connection, report)
  }

  public override suspend fun updatePresentation(presentation: Presentation): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPresentation.handle(_connection, presentation)
  }

  public override suspend fun updateRating(review: MemoryReview): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMemoryReview.handle(_connection, review)
  }

  public override suspend fun sessions(): List<StudySession> {
    val _sql: String = "SELECT * FROM session"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRelease: Int = getColumnIndexOrThrow(_stmt, "release")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfNextNew: Int = getColumnIndexOrThrow(_stmt, "nextNew")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfReviewGroup: Int = getColumnIndexOrThrow(_stmt, "reviewGroup")
        val _columnIndexOfReviewOffset: Int = getColumnIndexOrThrow(_stmt, "reviewOffset")
        val _columnIndexOfLastReviewStep: Int = getColumnIndexOrThrow(_stmt, "lastReviewStep")
        val _columnIndexOfCurrentId: Int = getColumnIndexOrThrow(_stmt, "currentId")
        val _columnIndexOfCurrentIsReview: Int = getColumnIndexOrThrow(_stmt, "currentIsReview")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfMemoryKey: Int = getColumnIndexOrThrow(_stmt, "memoryKey")
        val _columnIndexOfPlan: Int = getColumnIndexOrThrow(_stmt, "plan")
        val _columnIndexOfPlanAt: Int = getColumnIndexOrThrow(_stmt, "planAt")
        val _result: MutableList<StudySession> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudySession
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRelease: String
          _tmpRelease = _stmt.getText(_columnIndexOfRelease)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpNextNew: Int
          _tmpNextNew = _stmt.getLong(_columnIndexOfNextNew).toInt()
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpReviewGroup: String?
          if (_stmt.isNull(_columnIndexOfReviewGroup)) {
            _tmpReviewGroup = null
          } else {
            _tmpReviewGroup = _stmt.getText(_columnIndexOfReviewGroup)
          }
          val _tmpReviewOffset: Int
          _tmpReviewOffset = _stmt.getLong(_columnIndexOfReviewOffset).toInt()
          val _tmpLastReviewStep: Int
          _tmpLastReviewStep = _stmt.getLong(_columnIndexOfLastReviewStep).toInt()
          val _tmpCurrentId: String?
          if (_stmt.isNull(_columnIndexOfCurrentId)) {
            _tmpCurrentId = null
          } else {
            _tmpCurrentId = _stmt.getText(_columnIndexOfCurrentId)
          }
          val _tmpCurrentIsReview: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCurrentIsReview).toInt()
          _tmpCurrentIsReview = _tmp != 0
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpMemoryKey: String?
          if (_stmt.isNull(_columnIndexOfMemoryKey)) {
            _tmpMemoryKey = null
          } else {
            _tmpMemoryKey = _stmt.getText(_columnIndexOfMemoryKey)
          }
          val _tmpPlan: String
          _tmpPlan = _stmt.getText(_columnIndexOfPlan)
          val _tmpPlanAt: Int
          _tmpPlanAt = _stmt.getLong(_columnIndexOfPlanAt).toInt()
          _item =
              StudySession(_tmpSlot,_tmpId,_tmpRelease,_tmpStage,_tmpNextNew,_tmpSteps,_tmpReviewGroup,_tmpReviewOffset,_tmpLastReviewStep,_tmpCurrentId,_tmpCurrentIsReview,_tmpPresentationId,_tmpMemoryKey,_tmpPlan,_tmpPlanAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun session(): StudySession? {
    val _sql: String = "SELECT * FROM session WHERE slot = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRelease: Int = getColumnIndexOrThrow(_stmt, "release")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfNextNew: Int = getColumnIndexOrThrow(_stmt, "nextNew")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfReviewGroup: Int = getColumnIndexOrThrow(_stmt, "reviewGroup")
        val _columnIndexOfReviewOffset: Int = getColumnIndexOrThrow(_stmt, "reviewOffset")
        val _columnIndexOfLastReviewStep: Int = getColumnIndexOrThrow(_stmt, "lastReviewStep")
        val _columnIndexOfCurrentId: Int = getColumnIndexOrThrow(_stmt, "currentId")
        val _columnIndexOfCurrentIsReview: Int = getColumnIndexOrThrow(_stmt, "currentIsReview")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfMemoryKey: Int = getColumnIndexOrThrow(_stmt, "memoryKey")
        val _columnIndexOfPlan: Int = getColumnIndexOrThrow(_stmt, "plan")
        val _columnIndexOfPlanAt: Int = getColumnIndexOrThrow(_stmt, "planAt")
        val _result: StudySession?
        if (_stmt.step()) {
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRelease: String
          _tmpRelease = _stmt.getText(_columnIndexOfRelease)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpNextNew: Int
          _tmpNextNew = _stmt.getLong(_columnIndexOfNextNew).toInt()
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpReviewGroup: String?
          if (_stmt.isNull(_columnIndexOfReviewGroup)) {
            _tmpReviewGroup = null
          } else {
            _tmpReviewGroup = _stmt.getText(_columnIndexOfReviewGroup)
          }
          val _tmpReviewOffset: Int
          _tmpReviewOffset = _stmt.getLong(_columnIndexOfReviewOffset).toInt()
          val _tmpLastReviewStep: Int
          _tmpLastReviewStep = _stmt.getLong(_columnIndexOfLastReviewStep).toInt()
          val _tmpCurrentId: String?
          if (_stmt.isNull(_columnIndexOfCurrentId)) {
            _tmpCurrentId = null
          } else {
            _tmpCurrentId = _stmt.getText(_columnIndexOfCurrentId)
          }
          val _tmpCurrentIsReview: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCurrentIsReview).toInt()
          _tmpCurrentIsReview = _tmp != 0
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpMemoryKey: String?
          if (_stmt.isNull(_columnIndexOfMemoryKey)) {
            _tmpMemoryKey = null
          } else {
            _tmpMemoryKey = _stmt.getText(_columnIndexOfMemoryKey)
          }
          val _tmpPlan: String
          _tmpPlan = _stmt.getText(_columnIndexOfPlan)
          val _tmpPlanAt: Int
          _tmpPlanAt = _stmt.getLong(_columnIndexOfPlanAt).toInt()
          _result =
              StudySession(_tmpSlot,_tmpId,_tmpRelease,_tmpStage,_tmpNextNew,_tmpSteps,_tmpReviewGroup,_tmpReviewOffset,_tmpLastReviewStep,_tmpCurrentId,_tmpCurrentIsReview,_tmpPresentationId,_tmpMemoryKey,_tmpPlan,_tmpPlanAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun stageSession(release: String, stage: String): StudySession? {
    val _sql: String = "SELECT * FROM session WHERE release = ? AND stage = ? AND slot != 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, release)
        _argIndex = 2
        _stmt.bindText(_argIndex, stage)
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRelease: Int = getColumnIndexOrThrow(_stmt, "release")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfNextNew: Int = getColumnIndexOrThrow(_stmt, "nextNew")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfReviewGroup: Int = getColumnIndexOrThrow(_stmt, "reviewGroup")
        val _columnIndexOfReviewOffset: Int = getColumnIndexOrThrow(_stmt, "reviewOffset")
        val _columnIndexOfLastReviewStep: Int = getColumnIndexOrThrow(_stmt, "lastReviewStep")
        val _columnIndexOfCurrentId: Int = getColumnIndexOrThrow(_stmt, "currentId")
        val _columnIndexOfCurrentIsReview: Int = getColumnIndexOrThrow(_stmt, "currentIsReview")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfMemoryKey: Int = getColumnIndexOrThrow(_stmt, "memoryKey")
        val _columnIndexOfPlan: Int = getColumnIndexOrThrow(_stmt, "plan")
        val _columnIndexOfPlanAt: Int = getColumnIndexOrThrow(_stmt, "planAt")
        val _result: StudySession?
        if (_stmt.step()) {
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRelease: String
          _tmpRelease = _stmt.getText(_columnIndexOfRelease)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpNextNew: Int
          _tmpNextNew = _stmt.getLong(_columnIndexOfNextNew).toInt()
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpReviewGroup: String?
          if (_stmt.isNull(_columnIndexOfReviewGroup)) {
            _tmpReviewGroup = null
          } else {
            _tmpReviewGroup = _stmt.getText(_columnIndexOfReviewGroup)
          }
          val _tmpReviewOffset: Int
          _tmpReviewOffset = _stmt.getLong(_columnIndexOfReviewOffset).toInt()
          val _tmpLastReviewStep: Int
          _tmpLastReviewStep = _stmt.getLong(_columnIndexOfLastReviewStep).toInt()
          val _tmpCurrentId: String?
          if (_stmt.isNull(_columnIndexOfCurrentId)) {
            _tmpCurrentId = null
          } else {
            _tmpCurrentId = _stmt.getText(_columnIndexOfCurrentId)
          }
          val _tmpCurrentIsReview: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCurrentIsReview).toInt()
          _tmpCurrentIsReview = _tmp != 0
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpMemoryKey: String?
          if (_stmt.isNull(_columnIndexOfMemoryKey)) {
            _tmpMemoryKey = null
          } else {
            _tmpMemoryKey = _stmt.getText(_columnIndexOfMemoryKey)
          }
          val _tmpPlan: String
          _tmpPlan = _stmt.getText(_columnIndexOfPlan)
          val _tmpPlanAt: Int
          _tmpPlanAt = _stmt.getLong(_columnIndexOfPlanAt).toInt()
          _result =
              StudySession(_tmpSlot,_tmpId,_tmpRelease,_tmpStage,_tmpNextNew,_tmpSteps,_tmpReviewGroup,_tmpReviewOffset,_tmpLastReviewStep,_tmpCurrentId,_tmpCurrentIsReview,_tmpPresentationId,_tmpMemoryKey,_tmpPlan,_tmpPlanAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun nextPresentationPosition(sessionId: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(position), -1) + 1 FROM presentations WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun presentation(id: Long): Presentation? {
    val _sql: String = "SELECT * FROM presentations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRelease: Int = getColumnIndexOrThrow(_stmt, "release")
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfShownAt: Int = getColumnIndexOrThrow(_stmt, "shownAt")
        val _columnIndexOfRevealedAt: Int = getColumnIndexOrThrow(_stmt, "revealedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfAudioPlays: Int = getColumnIndexOrThrow(_stmt, "audioPlays")
        val _columnIndexOfIsReview: Int = getColumnIndexOrThrow(_stmt, "isReview")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _result: Presentation?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRelease: String
          _tmpRelease = _stmt.getText(_columnIndexOfRelease)
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpShownAt: Long
          _tmpShownAt = _stmt.getLong(_columnIndexOfShownAt)
          val _tmpRevealedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevealedAt)) {
            _tmpRevealedAt = null
          } else {
            _tmpRevealedAt = _stmt.getLong(_columnIndexOfRevealedAt)
          }
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpAudioPlays: Int
          _tmpAudioPlays = _stmt.getLong(_columnIndexOfAudioPlays).toInt()
          val _tmpIsReview: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsReview).toInt()
          _tmpIsReview = _tmp != 0
          val _tmpUndone: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp_1 != 0
          val _tmpActivity: String
          _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          _result =
              Presentation(_tmpId,_tmpSessionId,_tmpRelease,_tmpLessonId,_tmpPosition,_tmpShownAt,_tmpRevealedAt,_tmpCompletedAt,_tmpAudioPlays,_tmpIsReview,_tmpUndone,_tmpActivity)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun marks(id: Long): List<Feedback> {
    val _sql: String =
        "SELECT * FROM feedback WHERE presentationId = ? AND kind IN ('Again', 'UnknownWord', 'UnclearGrammar') ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfWordStart: Int = getColumnIndexOrThrow(_stmt, "wordStart")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undoneAt")
        val _result: MutableList<Feedback> = mutableListOf()
        while (_stmt.step()) {
          val _item: Feedback
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpWordStart: Int?
          if (_stmt.isNull(_columnIndexOfWordStart)) {
            _tmpWordStart = null
          } else {
            _tmpWordStart = _stmt.getLong(_columnIndexOfWordStart).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          _item =
              Feedback(_tmpId,_tmpPresentationId,_tmpKind,_tmpWordStart,_tmpCreatedAt,_tmpTarget,_tmpUndoneAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun feedbackEver(id: Long): List<Feedback> {
    val _sql: String = "SELECT * FROM feedback WHERE presentationId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfWordStart: Int = getColumnIndexOrThrow(_stmt, "wordStart")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undoneAt")
        val _result: MutableList<Feedback> = mutableListOf()
        while (_stmt.step()) {
          val _item: Feedback
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpWordStart: Int?
          if (_stmt.isNull(_columnIndexOfWordStart)) {
            _tmpWordStart = null
          } else {
            _tmpWordStart = _stmt.getLong(_columnIndexOfWordStart).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          _item =
              Feedback(_tmpId,_tmpPresentationId,_tmpKind,_tmpWordStart,_tmpCreatedAt,_tmpTarget,_tmpUndoneAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun schedules(): List<ReviewSchedule> {
    val _sql: String = "SELECT * FROM schedule"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfDueStep: Int = getColumnIndexOrThrow(_stmt, "dueStep")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfFlags: Int = getColumnIndexOrThrow(_stmt, "flags")
        val _result: MutableList<ReviewSchedule> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewSchedule
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpDueStep: Int
          _tmpDueStep = _stmt.getLong(_columnIndexOfDueStep).toInt()
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpFlags: Int
          _tmpFlags = _stmt.getLong(_columnIndexOfFlags).toInt()
          _item =
              ReviewSchedule(_tmpGroupId,_tmpSessionId,_tmpDueStep,_tmpDueAt,_tmpFlags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun completed(): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM presentations WHERE completedAt IS NOT NULL AND undone = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun feedbackCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM feedback"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun cards(): List<MemoryCard> {
    val _sql: String = "SELECT * FROM memory_cards"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfSourceLesson: Int = getColumnIndexOrThrow(_stmt, "sourceLesson")
        val _columnIndexOfLastLesson: Int = getColumnIndexOrThrow(_stmt, "lastLesson")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastReview: Int = getColumnIndexOrThrow(_stmt, "lastReview")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfReviews: Int = getColumnIndexOrThrow(_stmt, "reviews")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _result: MutableList<MemoryCard> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryCard
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpSourceLesson: String
          _tmpSourceLesson = _stmt.getText(_columnIndexOfSourceLesson)
          val _tmpLastLesson: String
          _tmpLastLesson = _stmt.getText(_columnIndexOfLastLesson)
          val _tmpStability: Double
          _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          val _tmpDifficulty: Double
          _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          val _tmpState: Int
          _tmpState = _stmt.getLong(_columnIndexOfState).toInt()
          val _tmpLastReview: Long
          _tmpLastReview = _stmt.getLong(_columnIndexOfLastReview)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpReviews: Int
          _tmpReviews = _stmt.getLong(_columnIndexOfReviews).toInt()
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpDeferredUntil: Long
          _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          _item =
              MemoryCard(_tmpKey,_tmpKind,_tmpLabel,_tmpIdentity,_tmpSourceLesson,_tmpLastLesson,_tmpStability,_tmpDifficulty,_tmpState,_tmpLastReview,_tmpDueAt,_tmpReviews,_tmpLapses,_tmpDeferredUntil)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun card(key: String): MemoryCard? {
    val _sql: String = "SELECT * FROM memory_cards WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfSourceLesson: Int = getColumnIndexOrThrow(_stmt, "sourceLesson")
        val _columnIndexOfLastLesson: Int = getColumnIndexOrThrow(_stmt, "lastLesson")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLastReview: Int = getColumnIndexOrThrow(_stmt, "lastReview")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfReviews: Int = getColumnIndexOrThrow(_stmt, "reviews")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _result: MemoryCard?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpSourceLesson: String
          _tmpSourceLesson = _stmt.getText(_columnIndexOfSourceLesson)
          val _tmpLastLesson: String
          _tmpLastLesson = _stmt.getText(_columnIndexOfLastLesson)
          val _tmpStability: Double
          _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          val _tmpDifficulty: Double
          _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          val _tmpState: Int
          _tmpState = _stmt.getLong(_columnIndexOfState).toInt()
          val _tmpLastReview: Long
          _tmpLastReview = _stmt.getLong(_columnIndexOfLastReview)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpReviews: Int
          _tmpReviews = _stmt.getLong(_columnIndexOfReviews).toInt()
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpDeferredUntil: Long
          _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          _result =
              MemoryCard(_tmpKey,_tmpKind,_tmpLabel,_tmpIdentity,_tmpSourceLesson,_tmpLastLesson,_tmpStability,_tmpDifficulty,_tmpState,_tmpLastReview,_tmpDueAt,_tmpReviews,_tmpLapses,_tmpDeferredUntil)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestRating(presentation: Long, key: String): MemoryReview? {
    val _sql: String =
        "SELECT * FROM memory_reviews WHERE presentationId = ? AND cardKey = ? AND undone = 0 ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, presentation)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCardKey: Int = getColumnIndexOrThrow(_stmt, "cardKey")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "beforeJson")
        val _columnIndexOfAfterJson: Int = getColumnIndexOrThrow(_stmt, "afterJson")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _result: MemoryReview?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCardKey: String
          _tmpCardKey = _stmt.getText(_columnIndexOfCardKey)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpRating: Int
          _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpBeforeJson: String
          _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          val _tmpAfterJson: String
          _tmpAfterJson = _stmt.getText(_columnIndexOfAfterJson)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpUndone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp != 0
          _result =
              MemoryReview(_tmpId,_tmpCardKey,_tmpPresentationId,_tmpRating,_tmpAt,_tmpBeforeJson,_tmpAfterJson,_tmpAlgorithm,_tmpUndone)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activePresentations(): List<Presentation> {
    val _sql: String = "SELECT * FROM presentations WHERE undone = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRelease: Int = getColumnIndexOrThrow(_stmt, "release")
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfShownAt: Int = getColumnIndexOrThrow(_stmt, "shownAt")
        val _columnIndexOfRevealedAt: Int = getColumnIndexOrThrow(_stmt, "revealedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfAudioPlays: Int = getColumnIndexOrThrow(_stmt, "audioPlays")
        val _columnIndexOfIsReview: Int = getColumnIndexOrThrow(_stmt, "isReview")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _result: MutableList<Presentation> = mutableListOf()
        while (_stmt.step()) {
          val _item: Presentation
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRelease: String
          _tmpRelease = _stmt.getText(_columnIndexOfRelease)
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpShownAt: Long
          _tmpShownAt = _stmt.getLong(_columnIndexOfShownAt)
          val _tmpRevealedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevealedAt)) {
            _tmpRevealedAt = null
          } else {
            _tmpRevealedAt = _stmt.getLong(_columnIndexOfRevealedAt)
          }
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpAudioPlays: Int
          _tmpAudioPlays = _stmt.getLong(_columnIndexOfAudioPlays).toInt()
          val _tmpIsReview: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsReview).toInt()
          _tmpIsReview = _tmp != 0
          val _tmpUndone: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp_1 != 0
          val _tmpActivity: String
          _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          _item =
              Presentation(_tmpId,_tmpSessionId,_tmpRelease,_tmpLessonId,_tmpPosition,_tmpShownAt,_tmpRevealedAt,_tmpCompletedAt,_tmpAudioPlays,_tmpIsReview,_tmpUndone,_tmpActivity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun modelFeedback(): List<Feedback> {
    val _sql: String = "SELECT * FROM feedback WHERE kind != 'Again' AND kind != 'AgainUndone'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfWordStart: Int = getColumnIndexOrThrow(_stmt, "wordStart")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undoneAt")
        val _result: MutableList<Feedback> = mutableListOf()
        while (_stmt.step()) {
          val _item: Feedback
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpWordStart: Int?
          if (_stmt.isNull(_columnIndexOfWordStart)) {
            _tmpWordStart = null
          } else {
            _tmpWordStart = _stmt.getLong(_columnIndexOfWordStart).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          _item =
              Feedback(_tmpId,_tmpPresentationId,_tmpKind,_tmpWordStart,_tmpCreatedAt,_tmpTarget,_tmpUndoneAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeRatings(): List<MemoryReview> {
    val _sql: String = "SELECT * FROM memory_reviews WHERE undone = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCardKey: Int = getColumnIndexOrThrow(_stmt, "cardKey")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "beforeJson")
        val _columnIndexOfAfterJson: Int = getColumnIndexOrThrow(_stmt, "afterJson")
        val _columnIndexOfAlgorithm: Int = getColumnIndexOrThrow(_stmt, "algorithm")
        val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
        val _result: MutableList<MemoryReview> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryReview
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCardKey: String
          _tmpCardKey = _stmt.getText(_columnIndexOfCardKey)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpRating: Int
          _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpBeforeJson: String
          _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          val _tmpAfterJson: String
          _tmpAfterJson = _stmt.getText(_columnIndexOfAfterJson)
          val _tmpAlgorithm: String
          _tmpAlgorithm = _stmt.getText(_columnIndexOfAlgorithm)
          val _tmpUndone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndone).toInt()
          _tmpUndone = _tmp != 0
          _item =
              MemoryReview(_tmpId,_tmpCardKey,_tmpPresentationId,_tmpRating,_tmpAt,_tmpBeforeJson,_tmpAfterJson,_tmpAlgorithm,_tmpUndone)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun comprehension(id: Long): Feedback? {
    val _sql: String =
        "SELECT * FROM feedback WHERE presentationId = ? AND kind IN ('Understood', 'NotUnderstood') ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfWordStart: Int = getColumnIndexOrThrow(_stmt, "wordStart")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfUndoneAt: Int = getColumnIndexOrThrow(_stmt, "undoneAt")
        val _result: Feedback?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpWordStart: Int?
          if (_stmt.isNull(_columnIndexOfWordStart)) {
            _tmpWordStart = null
          } else {
            _tmpWordStart = _stmt.getLong(_columnIndexOfWordStart).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpUndoneAt: Long?
          if (_stmt.isNull(_columnIndexOfUndoneAt)) {
            _tmpUndoneAt = null
          } else {
            _tmpUndoneAt = _stmt.getLong(_columnIndexOfUndoneAt)
          }
          _result =
              Feedback(_tmpId,_tmpPresentationId,_tmpKind,_tmpWordStart,_tmpCreatedAt,_tmpTarget,_tmpUndoneAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun attempts(): List<Attempt> {
    val _sql: String = "SELECT * FROM attempts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _result: MutableList<Attempt> = mutableListOf()
        while (_stmt.step()) {
          val _item: Attempt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          _item =
              Attempt(_tmpId,_tmpPresentationId,_tmpKind,_tmpAt,_tmpAnswer,_tmpResult)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun attempts(id: Long): List<Attempt> {
    val _sql: String = "SELECT * FROM attempts WHERE presentationId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _result: MutableList<Attempt> = mutableListOf()
        while (_stmt.step()) {
          val _item: Attempt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          _item =
              Attempt(_tmpId,_tmpPresentationId,_tmpKind,_tmpAt,_tmpAnswer,_tmpResult)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun events(id: Long): List<StudyEvent> {
    val _sql: String = "SELECT * FROM events WHERE presentationId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: MutableList<StudyEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _item = StudyEvent(_tmpId,_tmpPresentationId,_tmpKind,_tmpAt,_tmpDetail)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun evidenceEvents(): List<StudyEvent> {
    val _sql: String =
        "SELECT * FROM events WHERE kind IN ('Start', 'Play', 'AutoPlay', 'AnotherWay', 'LookedUp', 'Withdraw')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: MutableList<StudyEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _item = StudyEvent(_tmpId,_tmpPresentationId,_tmpKind,_tmpAt,_tmpDetail)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun returns(): List<SentenceReturn> {
    val _sql: String = "SELECT * FROM returns"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _columnIndexOfParked: Int = getColumnIndexOrThrow(_stmt, "parked")
        val _result: MutableList<SentenceReturn> = mutableListOf()
        while (_stmt.step()) {
          val _item: SentenceReturn
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpReadAt: Long
          _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          val _tmpParked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfParked).toInt()
          _tmpParked = _tmp != 0
          _item =
              SentenceReturn(_tmpLessonId,_tmpPresentationId,_tmpReadAt,_tmpDueAt,_tmpFailures,_tmpParked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sentenceReturn(lessonId: String): SentenceReturn? {
    val _sql: String = "SELECT * FROM returns WHERE lessonId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lessonId)
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _columnIndexOfParked: Int = getColumnIndexOrThrow(_stmt, "parked")
        val _result: SentenceReturn?
        if (_stmt.step()) {
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          val _tmpPresentationId: Long
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
          val _tmpReadAt: Long
          _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          val _tmpParked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfParked).toInt()
          _tmpParked = _tmp != 0
          _result =
              SentenceReturn(_tmpLessonId,_tmpPresentationId,_tmpReadAt,_tmpDueAt,_tmpFailures,_tmpParked)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rests(): List<TaskRest> {
    val _sql: String = "SELECT * FROM rests"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfUntil: Int = getColumnIndexOrThrow(_stmt, "until")
        val _columnIndexOfSkips: Int = getColumnIndexOrThrow(_stmt, "skips")
        val _result: MutableList<TaskRest> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskRest
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpUntil: Long
          _tmpUntil = _stmt.getLong(_columnIndexOfUntil)
          val _tmpSkips: Int
          _tmpSkips = _stmt.getLong(_columnIndexOfSkips).toInt()
          _item = TaskRest(_tmpKey,_tmpUntil,_tmpSkips)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rest(key: String): TaskRest? {
    val _sql: String = "SELECT * FROM rests WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfUntil: Int = getColumnIndexOrThrow(_stmt, "until")
        val _columnIndexOfSkips: Int = getColumnIndexOrThrow(_stmt, "skips")
        val _result: TaskRest?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpUntil: Long
          _tmpUntil = _stmt.getLong(_columnIndexOfUntil)
          val _tmpSkips: Int
          _tmpSkips = _stmt.getLong(_columnIndexOfSkips).toInt()
          _result = TaskRest(_tmpKey,_tmpUntil,_tmpSkips)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun understoodLessons(): List<String> {
    val _sql: String =
        "SELECT DISTINCT p.lessonId FROM presentations p JOIN feedback f ON f.presentationId = p.id WHERE f.kind = 'Understood' AND p.undone = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun lastShown(): List<LessonTime> {
    val _sql: String =
        "SELECT lessonId, MAX(shownAt) AS at FROM presentations WHERE undone = 0 GROUP BY lessonId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LessonTime> = mutableListOf()
        while (_stmt.step()) {
          val _item: LessonTime
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(0)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(1)
          _item = LessonTime(_tmpLessonId,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun shownLessons(except: Long): List<String> {
    val _sql: String = "SELECT DISTINCT lessonId FROM presentations WHERE undone = 0 AND id != ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, except)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pageReads(): List<PageRead> {
    val _sql: String = "SELECT * FROM page_reads"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<PageRead> = mutableListOf()
        while (_stmt.step()) {
          val _item: PageRead
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpReadAt: Long
          _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          _item = PageRead(_tmpSlug,_tmpVersion,_tmpReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reports(): List<CorrectionReport> {
    val _sql: String = "SELECT * FROM correction_reports ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfRelease: Int = getColumnIndexOrThrow(_stmt, "release")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<CorrectionReport> = mutableListOf()
        while (_stmt.step()) {
          val _item: CorrectionReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          val _tmpRelease: String
          _tmpRelease = _stmt.getText(_columnIndexOfRelease)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _item =
              CorrectionReport(_tmpId,_tmpLessonId,_tmpRelease,_tmpAudioSha256,_tmpCategory,_tmpDetail,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun undoFeedback(id: Long, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE feedback SET kind = kind || 'Undone', undoneAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun withdrawFeedback(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE feedback SET kind = kind || 'Undone' WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun clearSchedules(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM schedule"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun deleteCard(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM memory_cards WHERE `key` = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    }
  }

  public override suspend fun rekeyReviews(oldKey: String, newKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE memory_reviews SET cardKey = ? WHERE cardKey = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, oldKey)
      _stmt.step()
    }
  }

  public override suspend fun rekeySessions(oldKey: String, newKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE session SET memoryKey = ? WHERE memoryKey = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, oldKey)
      _stmt.step()
    }
  }

  public override suspend fun deleteReturn(lessonId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM returns WHERE lessonId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, lessonId)
      _stmt.step()
    }
  }

  public override suspend fun deleteRest(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rests WHERE `key` = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
