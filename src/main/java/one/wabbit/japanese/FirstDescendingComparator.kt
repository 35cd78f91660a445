package one.wabbit.japanese

private class FirstDescendingComparator : Comparator<Pair<Double, CurriculumOpportunity>> {
    /**
     * Comparing b to a sorts by first in descending order.
     */
    override fun compare(a: Pair<Double, CurriculumOpportunity>, b: Pair<Double, CurriculumOpportunity>): Int =
        b.first.compareTo(a.first)
}
