/*
 * Checks that each Attempt encoding reads back what it wrote: applying the same function to its
 * own output returns the input for speech, meaning with a count, read-aloud pairs and dictation
 * pairs.
 */
package one.wabbit.japanese

import org.junit.Assert.assertEquals
import org.junit.Test

class AttemptTest {
    @Test
    fun encodingsReadBackWhatTheyWrote() {
        val words = listOf(true, false, null)
        assertEquals(words, Attempt.speech(Attempt.speech(words)))
        assertEquals(2 to words, Attempt.meaning(Attempt.meaning(2, words)))
        val aloud = listOf<Pair<Boolean?, Boolean>>(true to true, false to false, null to false)
        assertEquals(aloud, Attempt.readAloud(Attempt.readAloud(aloud)))
        val dictation = listOf<Pair<Boolean, Boolean?>>(true to true, true to false, true to null, false to null)
        assertEquals(dictation, Attempt.dictation(Attempt.dictation(dictation)))
    }
}
