package one.wabbit.japanese

/** The filter for one item, seeded from a copy of the log prior. */
internal class ItemFilter(
    val info: ItemInfo,
    logPrior: DoubleArray,
) {
    /**
     * Copied so in-place updates never change the caller's prior array.
     */
    val log = logPrior.copyOf()                                          // live filter, in place
    val bySkill = arrayOfNulls<DoubleArray>(Skill.entries.size)     // one slot per skill
    /** Per-skill KC filters, one slot per skill. */
    val kcs = arrayOfNulls<KcFilter>(Skill.entries.size)

    fun weights(): DoubleArray = Factor.weights(log)
}
