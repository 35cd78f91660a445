package one.wabbit.japanese

internal class ScenesTabOpenAction(
    private val onOpen: (Route) -> Unit,
    private val latestScene: Lesson,
) : Function0<Unit> {
    override operator fun invoke() {
        // Opens the scene for the group of the lesson given at construction.
        this.onOpen.invoke(Route.Scene(this.latestScene.groupId))
    }
}
