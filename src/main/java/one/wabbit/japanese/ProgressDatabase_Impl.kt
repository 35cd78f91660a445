/*
 * Builds and checks the on-disk SQLite schema for ProgressDatabase and hands out its single
 * ProgressDao. When the database opens, Room asks createOpenDelegate for a delegate. That delegate
 * creates twelve tables plus their indexes on a fresh database, drops them on a destructive reset,
 * and compares every live table with an expected description. It also starts change tracking on
 * each open. The same twelve table names appear in createAllTables, dropAllTables,
 * createInvalidationTracker and clearAllTables, so adding, removing or renaming a table means
 * editing all four lists together with onValidateSchema.
 */
package one.wabbit.japanese

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Silences unchecked-cast and deprecation warnings for the whole class, including the upcast of
 * ProgressDao_Impl to ProgressDao below.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class ProgressDatabase_Impl : ProgressDatabase() {
  /**
   * The DAO is built on first use and then reused. Kotlin's default lazy is synchronized, so
   * concurrent first calls to progress() still produce a single instance. Passing this ties the
   * DAO to this database's connections.
   */
  private val _progressDao: Lazy<ProgressDao> = lazy {
    ProgressDao_Impl(this) as ProgressDao
  }

  /**
   * Returns a fresh delegate object. Room consults it when opening the file: it creates tables for
   * a new database and validates the schema for an existing one.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 5 is the schema version this code expects. The first hash string is the same one
    // written into room_master_table at the end of createAllTables, so changing the schema means
    // changing both places together, otherwise a newly created database would not match its own
    // expected identity.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "ad14aff7d79675063156f3b8e812da12", "88d022e7ad2f787eacc1cc937cc42efa") {
      // Every statement uses IF NOT EXISTS, so running this against a database that already holds
      // some of the tables skips those tables instead of failing. Each index is created right
      // after its table, because an index needs its table to exist first.
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per slot, since slot alone is the primary key. plan defaults to an empty string
        // and planAt defaults to -1. These defaults must stay identical to the defaults declared
        // for the same columns in onValidateSchema, or a freshly created database would fail its
        // own validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`slot` INTEGER NOT NULL, `id` TEXT NOT NULL, `release` TEXT NOT NULL, `stage` TEXT NOT NULL, `nextNew` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `reviewGroup` TEXT, `reviewOffset` INTEGER NOT NULL, `lastReviewStep` INTEGER NOT NULL, `currentId` TEXT, `currentIsReview` INTEGER NOT NULL, `presentationId` INTEGER NOT NULL, `memoryKey` TEXT, `plan` TEXT NOT NULL DEFAULT '', `planAt` INTEGER NOT NULL DEFAULT -1, PRIMARY KEY(`slot`))")
        // id is assigned by AUTOINCREMENT, so inserted rows get increasing ids that are not reused
        // after deletes. activity defaults to 'Read', which matches the expected default checked
        // in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `presentations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `release` TEXT NOT NULL, `lessonId` TEXT NOT NULL, `position` INTEGER NOT NULL, `shownAt` INTEGER NOT NULL, `revealedAt` INTEGER, `completedAt` INTEGER, `audioPlays` INTEGER NOT NULL, `isReview` INTEGER NOT NULL, `undone` INTEGER NOT NULL, `activity` TEXT NOT NULL DEFAULT 'Read')")
        // wordStart, target and undoneAt are the only nullable columns here; every other column is
        // NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feedback` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `presentationId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `wordStart` INTEGER, `createdAt` INTEGER NOT NULL, `target` TEXT, `undoneAt` INTEGER)")
        // Indexes feedback by presentationId. The name, column and non-unique setting must match
        // the Index entry expected for feedback in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_feedback_presentationId` ON `feedback` (`presentationId`)")
        // Keyed by groupId alone, so writing a second row for the same group needs a replace or
        // update rather than a plain insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule` (`groupId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `dueStep` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, `flags` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        // Keyed by the text column key. stability and difficulty are stored as REAL; every other
        // numeric column is INTEGER and NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_cards` (`key` TEXT NOT NULL, `kind` TEXT NOT NULL, `label` TEXT NOT NULL, `identity` TEXT NOT NULL, `sourceLesson` TEXT NOT NULL, `lastLesson` TEXT NOT NULL, `stability` REAL NOT NULL, `difficulty` REAL NOT NULL, `state` INTEGER NOT NULL, `lastReview` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, `reviews` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `deferredUntil` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // Each review row keeps the card state before and after as text in beforeJson and
        // afterJson, along with the algorithm name. It has no index, so lookups by cardKey or
        // presentationId scan the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_reviews` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cardKey` TEXT NOT NULL, `presentationId` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `at` INTEGER NOT NULL, `beforeJson` TEXT NOT NULL, `afterJson` TEXT NOT NULL, `algorithm` TEXT NOT NULL, `undone` INTEGER NOT NULL)")
        // All columns are NOT NULL, so each report must supply lesson, release, audio hash,
        // category, detail and time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `correction_reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lessonId` TEXT NOT NULL, `release` TEXT NOT NULL, `audioSha256` TEXT NOT NULL, `category` TEXT NOT NULL, `detail` TEXT NOT NULL, `at` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attempts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `presentationId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `at` INTEGER NOT NULL, `answer` TEXT NOT NULL, `result` TEXT NOT NULL)")
        // Indexes attempts by presentationId; it must match the attempts Index expected in
        // onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attempts_presentationId` ON `attempts` (`presentationId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `presentationId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `at` INTEGER NOT NULL, `detail` TEXT NOT NULL)")
        // Indexes events by presentationId; it must match the events Index expected in
        // onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_presentationId` ON `events` (`presentationId`)")
        // One row per lessonId. dueAt is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `returns` (`lessonId` TEXT NOT NULL, `presentationId` INTEGER NOT NULL, `readAt` INTEGER NOT NULL, `dueAt` INTEGER, `failures` INTEGER NOT NULL, `parked` INTEGER NOT NULL, PRIMARY KEY(`lessonId`))")
        // One row per key, holding an until time and a skip count.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rests` (`key` TEXT NOT NULL, `until` INTEGER NOT NULL, `skips` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // One row per slug, holding the version read and when it was read.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `page_reads` (`slug` TEXT NOT NULL, `version` INTEGER NOT NULL, `readAt` INTEGER NOT NULL, PRIMARY KEY(`slug`))")
        // Room's bookkeeping table that holds the schema identity. It is not among the entity
        // tables, so dropAllTables and clearAllTables leave it alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one identity row even if this runs again.
        // The hash must equal the first hash passed to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ad14aff7d79675063156f3b8e812da12')")
      }

      // Drops the twelve entity tables, in the same order they are created. IF EXISTS lets this
      // run on a database that is missing some of them. No index is dropped by name, because
      // dropping a table also removes its indexes.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `session`")
        connection.execSQL("DROP TABLE IF EXISTS `presentations`")
        connection.execSQL("DROP TABLE IF EXISTS `feedback`")
        connection.execSQL("DROP TABLE IF EXISTS `schedule`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_cards`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_reviews`")
        connection.execSQL("DROP TABLE IF EXISTS `correction_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `returns`")
        connection.execSQL("DROP TABLE IF EXISTS `rests`")
        connection.execSQL("DROP TABLE IF EXISTS `page_reads`")
      }

      // Starts the invalidation tracker on the opened connection, so that later writes to the
      // tables named in createInvalidationTracker can be reported to observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes FTS sync triggers from the connection.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      // Checks each table in a fixed order: session, presentations, feedback, schedule,
      // memory_cards, memory_reviews, correction_reports, attempts, events, returns, rests,
      // page_reads. For each one it builds the expected TableInfo, reads the live table and
      // compares the two. It returns at the first mismatch, so if both session and page_reads
      // differ, only session is reported.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Maps each column name to its expected description. A column present in the live table
        // but missing here makes the comparison fail.
        val _columnsSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null flag, primary-key position, default
        // value and origin. Position 1 marks slot as the first and only primary-key column; every
        // column with 0 is outside the key.
        _columnsSession.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("release", TableInfo.Column("release", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("nextNew", TableInfo.Column("nextNew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false not-null flag matches the nullable reviewGroup column in the CREATE statement.
        // The same holds for currentId and memoryKey.
        _columnsSession.put("reviewGroup", TableInfo.Column("reviewGroup", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("reviewOffset", TableInfo.Column("reviewOffset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("lastReviewStep", TableInfo.Column("lastReviewStep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("currentId", TableInfo.Column("currentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("currentIsReview", TableInfo.Column("currentIsReview", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("presentationId", TableInfo.Column("presentationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("memoryKey", TableInfo.Column("memoryKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Defaults are given as SQL text: "''" for plan and "-1" for planAt, the same literals
        // used in the session CREATE statement.
        _columnsSession.put("plan", TableInfo.Column("plan", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("planAt", TableInfo.Column("planAt", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY))
        // session is expected to have no foreign keys and no indexes, which matches its CREATE
        // statement.
        val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession,
            _indicesSession)
        // Reads the live structure of session through the same connection being opened.
        val _existingSession: TableInfo = read(connection, "session")
        // Any difference in columns, types, nullability, key positions, defaults, foreign keys or
        // indexes makes this check fail.
        if (!_infoSession.equals(_existingSession)) {
          // The failure message names the table and its entity class, then prints the expected and
          // the found structure on separate lines. This shows which attribute diverged.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |session(one.wabbit.japanese.StudySession).
              | Expected:
              |${_infoSession}
              | Found:
              |${_existingSession}
              """.trimMargin())
        }
        val _columnsPresentations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the sole primary key at position 1, matching INTEGER PRIMARY KEY AUTOINCREMENT in
        // the CREATE statement.
        _columnsPresentations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("release", TableInfo.Column("release", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("lessonId", TableInfo.Column("lessonId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("shownAt", TableInfo.Column("shownAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("revealedAt", TableInfo.Column("revealedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("audioPlays", TableInfo.Column("audioPlays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("isReview", TableInfo.Column("isReview", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPresentations.put("undone", TableInfo.Column("undone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default 'Read' includes its quotes because it is SQL literal text, the same
        // as in the CREATE statement.
        _columnsPresentations.put("activity", TableInfo.Column("activity", "TEXT", true, 0, "'Read'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPresentations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPresentations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPresentations: TableInfo = TableInfo("presentations", _columnsPresentations,
            _foreignKeysPresentations, _indicesPresentations)
        val _existingPresentations: TableInfo = read(connection, "presentations")
        if (!_infoPresentations.equals(_existingPresentations)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |presentations(one.wabbit.japanese.Presentation).
              | Expected:
              |${_infoPresentations}
              | Found:
              |${_existingPresentations}
              """.trimMargin())
        }
        val _columnsFeedback: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeedback.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedback.put("presentationId", TableInfo.Column("presentationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedback.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedback.put("wordStart", TableInfo.Column("wordStart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedback.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedback.put("target", TableInfo.Column("target", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedback.put("undoneAt", TableInfo.Column("undoneAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFeedback: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeedback: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects one non-unique ascending index on presentationId, named exactly as in the CREATE
        // INDEX statement. Renaming either one breaks validation.
        _indicesFeedback.add(TableInfo.Index("index_feedback_presentationId", false,
            listOf("presentationId"), listOf("ASC")))
        val _infoFeedback: TableInfo = TableInfo("feedback", _columnsFeedback, _foreignKeysFeedback,
            _indicesFeedback)
        val _existingFeedback: TableInfo = read(connection, "feedback")
        if (!_infoFeedback.equals(_existingFeedback)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |feedback(one.wabbit.japanese.Feedback).
              | Expected:
              |${_infoFeedback}
              | Found:
              |${_existingFeedback}
              """.trimMargin())
        }
        val _columnsSchedule: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Text primary key at position 1, with no autoincrement involved.
        _columnsSchedule.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedule.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedule.put("dueStep", TableInfo.Column("dueStep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedule.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedule.put("flags", TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSchedule: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSchedule: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSchedule: TableInfo = TableInfo("schedule", _columnsSchedule, _foreignKeysSchedule,
            _indicesSchedule)
        val _existingSchedule: TableInfo = read(connection, "schedule")
        if (!_infoSchedule.equals(_existingSchedule)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |schedule(one.wabbit.japanese.ReviewSchedule).
              | Expected:
              |${_infoSchedule}
              | Found:
              |${_existingSchedule}
              """.trimMargin())
        }
        val _columnsMemoryCards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryCards.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("identity", TableInfo.Column("identity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("sourceLesson", TableInfo.Column("sourceLesson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("lastLesson", TableInfo.Column("lastLesson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // stability and difficulty are expected as REAL; declaring either as INTEGER here or in
        // the table would fail the comparison.
        _columnsMemoryCards.put("stability", TableInfo.Column("stability", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("difficulty", TableInfo.Column("difficulty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("state", TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("lastReview", TableInfo.Column("lastReview", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("reviews", TableInfo.Column("reviews", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("lapses", TableInfo.Column("lapses", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCards.put("deferredUntil", TableInfo.Column("deferredUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryCards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryCards: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryCards: TableInfo = TableInfo("memory_cards", _columnsMemoryCards,
            _foreignKeysMemoryCards, _indicesMemoryCards)
        val _existingMemoryCards: TableInfo = read(connection, "memory_cards")
        // A mismatch in memory_cards is reported only if every earlier table has already matched.
        if (!_infoMemoryCards.equals(_existingMemoryCards)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |memory_cards(one.wabbit.japanese.MemoryCard).
              | Expected:
              |${_infoMemoryCards}
              | Found:
              |${_existingMemoryCards}
              """.trimMargin())
        }
        val _columnsMemoryReviews: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryReviews.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryReviews.put("cardKey", TableInfo.Column("cardKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryReviews.put("presentationId", TableInfo.Column("presentationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryReviews.put("rating", TableInfo.Column("rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryReviews.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // beforeJson and afterJson are expected as NOT NULL text, so every review row must carry
        // both snapshots.
        _columnsMemoryReviews.put("beforeJson", TableInfo.Column("beforeJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryReviews.put("afterJson", TableInfo.Column("afterJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryReviews.put("algorithm", TableInfo.Column("algorithm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryReviews.put("undone", TableInfo.Column("undone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryReviews: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryReviews: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryReviews: TableInfo = TableInfo("memory_reviews", _columnsMemoryReviews,
            _foreignKeysMemoryReviews, _indicesMemoryReviews)
        val _existingMemoryReviews: TableInfo = read(connection, "memory_reviews")
        if (!_infoMemoryReviews.equals(_existingMemoryReviews)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |memory_reviews(one.wabbit.japanese.MemoryReview).
              | Expected:
              |${_infoMemoryReviews}
              | Found:
              |${_existingMemoryReviews}
              """.trimMargin())
        }
        val _columnsCorrectionReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCorrectionReports.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrectionReports.put("lessonId", TableInfo.Column("lessonId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrectionReports.put("release", TableInfo.Column("release", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrectionReports.put("audioSha256", TableInfo.Column("audioSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrectionReports.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrectionReports.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCorrectionReports.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCorrectionReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCorrectionReports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCorrectionReports: TableInfo = TableInfo("correction_reports",
            _columnsCorrectionReports, _foreignKeysCorrectionReports, _indicesCorrectionReports)
        val _existingCorrectionReports: TableInfo = read(connection, "correction_reports")
        if (!_infoCorrectionReports.equals(_existingCorrectionReports)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |correction_reports(one.wabbit.japanese.CorrectionReport).
              | Expected:
              |${_infoCorrectionReports}
              | Found:
              |${_existingCorrectionReports}
              """.trimMargin())
        }
        val _columnsAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAttempts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("presentationId", TableInfo.Column("presentationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects the attempts index with the same shape as the feedback index: non-unique and
        // ascending on presentationId.
        _indicesAttempts.add(TableInfo.Index("index_attempts_presentationId", false,
            listOf("presentationId"), listOf("ASC")))
        val _infoAttempts: TableInfo = TableInfo("attempts", _columnsAttempts, _foreignKeysAttempts,
            _indicesAttempts)
        val _existingAttempts: TableInfo = read(connection, "attempts")
        if (!_infoAttempts.equals(_existingAttempts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |attempts(one.wabbit.japanese.Attempt).
              | Expected:
              |${_infoAttempts}
              | Found:
              |${_existingAttempts}
              """.trimMargin())
        }
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("presentationId", TableInfo.Column("presentationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects the events index, again non-unique and ascending on presentationId.
        _indicesEvents.add(TableInfo.Index("index_events_presentationId", false,
            listOf("presentationId"), listOf("ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents,
            _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |events(one.wabbit.japanese.StudyEvent).
              | Expected:
              |${_infoEvents}
              | Found:
              |${_existingEvents}
              """.trimMargin())
        }
        val _columnsReturns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // lessonId is both the text primary key and the only key column for returns.
        _columnsReturns.put("lessonId", TableInfo.Column("lessonId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReturns.put("presentationId", TableInfo.Column("presentationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReturns.put("readAt", TableInfo.Column("readAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // dueAt is the one nullable column in returns, matching its CREATE statement.
        _columnsReturns.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReturns.put("failures", TableInfo.Column("failures", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReturns.put("parked", TableInfo.Column("parked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReturns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReturns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReturns: TableInfo = TableInfo("returns", _columnsReturns, _foreignKeysReturns,
            _indicesReturns)
        val _existingReturns: TableInfo = read(connection, "returns")
        if (!_infoReturns.equals(_existingReturns)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |returns(one.wabbit.japanese.SentenceReturn).
              | Expected:
              |${_infoReturns}
              | Found:
              |${_existingReturns}
              """.trimMargin())
        }
        val _columnsRests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // rests uses key as its text primary key.
        _columnsRests.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRests.put("until", TableInfo.Column("until", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRests.put("skips", TableInfo.Column("skips", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRests: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRests: TableInfo = TableInfo("rests", _columnsRests, _foreignKeysRests, _indicesRests)
        val _existingRests: TableInfo = read(connection, "rests")
        if (!_infoRests.equals(_existingRests)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |rests(one.wabbit.japanese.TaskRest).
              | Expected:
              |${_infoRests}
              | Found:
              |${_existingRests}
              """.trimMargin())
        }
        val _columnsPageReads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // page_reads is keyed by slug, so each page has at most one recorded read.
        _columnsPageReads.put("slug", TableInfo.Column("slug", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPageReads.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPageReads.put("readAt", TableInfo.Column("readAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPageReads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPageReads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPageReads: TableInfo = TableInfo("page_reads", _columnsPageReads,
            _foreignKeysPageReads, _indicesPageReads)
        val _existingPageReads: TableInfo = read(connection, "page_reads")
        if (!_infoPageReads.equals(_existingPageReads)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |page_reads(one.wabbit.japanese.PageRead).
              | Expected:
              |${_infoPageReads}
              | Found:
              |${_existingPageReads}
              """.trimMargin())
        }
        // Reached only when all twelve tables match; the null message signals success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // Nothing runs after migrations; tables are left as the migrations produced them.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Table creation is handled entirely by createAllTables, so no further step runs here.
      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Tells the tracker which tables to watch. There are no FTS shadow tables and no views, so both
   * maps stay empty. The twelve names must be the same ones created in createAllTables, or writes
   * to a missing name would go unreported.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "session", "presentations",
        "feedback", "schedule", "memory_cards", "memory_reviews", "correction_reports", "attempts",
        "events", "returns", "rests", "page_reads")
  }

  /**
   * Deletes the rows from all twelve tables while keeping the tables themselves. The false
   * argument matches a schema with no foreign keys: every expected foreign-key set in
   * onValidateSchema is empty.
   */
  public override fun clearAllTables() {
    super.performClear(false, "session", "presentations", "feedback", "schedule", "memory_cards",
        "memory_reviews", "correction_reports", "attempts", "events", "returns", "rests",
        "page_reads")
  }

  /**
   * Lists, for each DAO type, the converter classes it needs. Only ProgressDao is registered, and
   * its list comes from ProgressDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ProgressDao::class, ProgressDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so opening this database requires no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Always returns an empty list, so no automatic migration contributes to reaching version 5.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance, which is created on the first call.
   */
  public override fun progress(): ProgressDao = _progressDao.value
}
