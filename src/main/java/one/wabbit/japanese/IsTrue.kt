package one.wabbit.japanese

/**
 * Hands back the given flag unchanged; suspend lets it fill a suspending callback slot.
 */
internal class IsTrue : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
