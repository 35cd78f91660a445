/*
 * Plan.encode writes a null card as empty, and decode restores it as null.
 */
package one.wabbit.japanese

data class PlanEntry(val activity: String, val lessonId: String, val card: String? = null)
