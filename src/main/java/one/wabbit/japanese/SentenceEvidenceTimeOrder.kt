/*
 * Orders sentence evidence by ascending `at` value, so earlier evidence comes first.
 */
package one.wabbit.japanese

class SentenceEvidenceTimeOrder : Comparator<SentenceEvidence> {
    override fun compare(o1: SentenceEvidence, o2: SentenceEvidence): Int {
        return compareValues(o1.at, o2.at)
    }
}
