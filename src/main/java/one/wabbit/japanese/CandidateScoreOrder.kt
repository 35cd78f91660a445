/*
 * Orders candidates highest score first by comparing b's score to a's.
 */
package one.wabbit.japanese

class CandidateScoreOrder : Comparator<Candidate> {
    override fun compare(a: Candidate, b: Candidate): Int {
        return compareValues(b.score, a.score)
    }
}
