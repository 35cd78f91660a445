/*
 * Declares the Room database at schema version 5 over twelve entity tables and opens it with four
 * step migrations, so a file at any version from 1 to 4 is upgraded in order up to 5. Room checks
 * the migrated schema against the entities when it opens the file, so each migration's SQL must
 * produce exactly the columns, nullability and indices that the entities declare. Adding or
 * changing an entity needs a version bump and a new migration registered in open.
 */
package one.wabbit.japanese

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * exportSchema writes each version's schema as JSON, which Room needs a schema location configured
 * for.
 */
@Database(
  entities = [
    StudySession::class,
    Feedback::class,
    Presentation::class,
    Attempt::class,
    ReviewSchedule::class,
    MemoryCard::class,
    MemoryReview::class,
    CorrectionReport::class,
    StudyEvent::class,
    SentenceReturn::class,
    TaskRest::class,
    PageRead::class,
  ],
  version = 5,
  exportSchema = true,
)
abstract class ProgressDatabase : RoomDatabase() {
  abstract fun progress(): ProgressDao

  companion object {
    /**
     * Each call builds a separate database instance over the same file.
     */
    fun open(context: Context, name: String = "study.sqlite"): ProgressDatabase =
      Room.databaseBuilder(context, ProgressDatabase::class.java, name)
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
        .build()

    /**
     * Uses plain CREATE TABLE, so it expects these three tables to be absent at version 1.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // memoryKey is nullable, so existing sessions come through with null.
        db.execSQL("ALTER TABLE session ADD COLUMN memoryKey TEXT")
        db.execSQL("CREATE TABLE memory_cards (`key` TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL, label TEXT NOT NULL, identity TEXT NOT NULL, sourceLesson TEXT NOT NULL, lastLesson TEXT NOT NULL, stability REAL NOT NULL, difficulty REAL NOT NULL, state INTEGER NOT NULL, lastReview INTEGER NOT NULL, dueAt INTEGER NOT NULL, reviews INTEGER NOT NULL, lapses INTEGER NOT NULL, deferredUntil INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE memory_reviews (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, cardKey TEXT NOT NULL, presentationId INTEGER NOT NULL, rating INTEGER NOT NULL, at INTEGER NOT NULL, beforeJson TEXT NOT NULL, afterJson TEXT NOT NULL, algorithm TEXT NOT NULL, undone INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE correction_reports (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, lessonId TEXT NOT NULL, release TEXT NOT NULL, audioSha256 TEXT NOT NULL, category TEXT NOT NULL, detail TEXT NOT NULL, at INTEGER NOT NULL)")
      }
    }

    val MIGRATION_2_3 = object : Migration(2, 3) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // NOT NULL columns added by ALTER TABLE need a default, so every existing presentation
        // gets 'Read'.
        db.execSQL("ALTER TABLE presentations ADD COLUMN activity TEXT NOT NULL DEFAULT 'Read'")
        db.execSQL("CREATE TABLE IF NOT EXISTS attempts (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, presentationId INTEGER NOT NULL, kind TEXT NOT NULL, at INTEGER NOT NULL, answer TEXT NOT NULL, result TEXT NOT NULL)")
        // The index name follows Room's index_table_column pattern, so schema validation on open
        // finds it.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_attempts_presentationId ON attempts (presentationId)")
      }
    }

    val MIGRATION_3_4 = object : Migration(3, 4) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // The defaults '' and -1 fill these NOT NULL columns in existing session rows.
        db.execSQL("ALTER TABLE session ADD COLUMN plan TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE session ADD COLUMN planAt INTEGER NOT NULL DEFAULT -1")
        db.execSQL("ALTER TABLE feedback ADD COLUMN target TEXT")
        // Existing feedback rows get null here, so the DAO's active-feedback queries treat them as
        // not undone.
        db.execSQL("ALTER TABLE feedback ADD COLUMN undoneAt INTEGER")
        db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, presentationId INTEGER NOT NULL, kind TEXT NOT NULL, at INTEGER NOT NULL, detail TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_events_presentationId ON events (presentationId)")
        // One return per lesson, keyed by lessonId, so putReturn replaces the earlier row for that
        // lesson.
        db.execSQL("CREATE TABLE IF NOT EXISTS returns (lessonId TEXT NOT NULL PRIMARY KEY, presentationId INTEGER NOT NULL, readAt INTEGER NOT NULL, dueAt INTEGER, failures INTEGER NOT NULL, parked INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS rests (`key` TEXT NOT NULL PRIMARY KEY, until INTEGER NOT NULL, skips INTEGER NOT NULL)")
      }
    }

    /** Adds one table: which pages this device has read. */
    val MIGRATION_4_5 = object : Migration(4, 5) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // Keyed by slug alone, so each page holds one row, and a new version or readAt replaces
        // the old one through putPageRead.
        db.execSQL("CREATE TABLE IF NOT EXISTS `page_reads` (`slug` TEXT NOT NULL, `version` INTEGER NOT NULL, `readAt` INTEGER NOT NULL, PRIMARY KEY(`slug`))")
      }
    }
  }
}
