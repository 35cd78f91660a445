/*
 * Five activity names as compile-time string constants, usable in annotations.
 */
package one.wabbit.japanese

object Activities {
    const val READ = "Read"
    const val REVIEW = "Review"
    const val SPEAK = "Speak"
    const val DICTATION = "Dictation"
    const val FLUENCY = "Fluency"
}
