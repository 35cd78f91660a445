/*
 * Orders sentence candidates highest score first by comparing o2's score to o1's.
 */
package one.wabbit.japanese

class SentenceCandidateScoreOrder : Comparator<SentenceCandidate> {
    override fun compare(o1: SentenceCandidate, o2: SentenceCandidate): Int {
        return compareValues(o2.score, o1.score)
    }
}
