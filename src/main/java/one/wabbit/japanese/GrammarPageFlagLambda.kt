package one.wabbit.japanese

/**
 * Hands back the given flag unchanged; suspend lets it fill a suspending callback slot.
 */
internal class GrammarPageFlagLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(expanded: Boolean): Boolean = expanded
}
