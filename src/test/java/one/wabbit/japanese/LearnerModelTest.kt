package one.wabbit.japanese

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LearnerModelTest {
    private val day = 86_400_000L
    private val now = 20_000L * day
    private val a = Item.word("a")
    private val b = Item.word("b")
    private val items = listOf(ItemInfo(a, "a", "", 3, 3.0, 1.0), ItemInfo(b, "b", "", 3, 3.0, 1.0))

    private fun model(rating: Int, understood: Boolean) = LearnerModel.build(
        items,
        (1..4).map { Evidence(Kc(a, Skill.Reading), now - (10 - 2 * it) * day, Signal.Rated, rating) },
        listOf(SentenceEvidence(now - day, listOf(Kc(a, Skill.Reading), Kc(b, Skill.Reading)), understood)),
        now,
    )

    @Test
    fun evidenceMovesEstimatesAndCandidates() {
        val good = model(4, true)
        val bad = model(1, false)
        val kc = Kc(a, Skill.Reading)
        assertTrue(good.estimate(kc)!!.knowNow > bad.estimate(kc)!!.knowNow)
        // Four ratings and the sentence answer.
        assertEquals(5, good.estimate(kc)!!.observations)
        // b was met only inside a sentence: the answer still moves it, and it counts as observed.
        assertTrue(good.understanding(b) > bad.understanding(b))
        assertEquals(1, bad.estimate(Kc(b, Skill.Reading))!!.observations)
        // Only eligible items are review candidates.
        assertEquals(listOf(a), bad.reviewCandidates(setOf(a)).map { it.estimate.kc.item })
        assertTrue(bad.returnDelay(listOf(a), 0) < good.returnDelay(listOf(a), 0))
    }

    @Test
    fun reportAndSentencesRankTheEvidence() {
        val model = model(4, true)
        val report = model.report(setOf(a, b), kanji = false)
        val reading = report.skills.first { it.skill == Skill.Reading }
        // Four ratings of a, and a and b in the sentence.
        assertEquals(6, reading.observations)
        assertTrue(reading.low <= reading.high && report.fluency.low <= report.fluency.high)
        val sentences = model.sentenceCandidates(listOf(SentenceKcs("s", listOf(a, b))), Activity.Dictation)
        assertEquals("s", sentences.single().id)
        assertTrue(sentences.single().readiness > 0.0)
    }
}
