/*
 * Pairs a lesson's id with a Long value held in at.
 */
package one.wabbit.japanese

data class LessonTime(val lessonId: String, val at: Long)
