/*
 * Opens the scene screen for the lesson's group when invoked.
 */
package one.wabbit.japanese

internal class ScenesTabOpenAction(
    private val onOpen: (Route) -> Unit,
    private val lesson: Lesson,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(Route.Scene(lesson.groupId))
    }
}
