/*
 * Orders sentence returns by dueAt ascending, so the earliest due comes first.
 */
package one.wabbit.japanese

internal class DueAtComparator : Comparator<SentenceReturn> {
    override fun compare(a: SentenceReturn, b: SentenceReturn): Int = compareValues(a.dueAt, b.dueAt)
}
