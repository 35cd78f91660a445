/*
 * Checks three ways of grading a learner against one lesson. SpeechDiff compares recognized speech
 * with the sentence text and scores each word. SpokenCheck picks which accepted wording a spoken
 * line matches. Dictation grades typed text per word for whether it was heard and whether it was
 * written as the lesson spells it. All three run on a small lesson built from three hand-made
 * words over 猫が好き.
 */
package one.wabbit.japanese

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeechCheckTest {
    /**
     * Builds a Word spanning start up to start plus the surface length, with the boolean field set
     * whenever surface and reading differ, so 猫 and 好き set it and が does not.
     */
    private fun word(start: Int, surface: String, reading: String, lexeme: String) = Word(
        start, start + surface.length, surface, reading, "", surface, "", surface != reading,
        Lexeme(lexeme, null, reading, surface, emptyList(), emptyList()), Meaning(lexeme, lexeme, null, ""),
    )

    // 猫が好き: "I like cats".
    private val words = listOf(word(0, "猫", "ねこ", "cat"), word(1, "が", "が", "ga"), word(2, "好き", "すき", "like"))
    private val lesson = Lesson("l1", 1, "g", "", "", "", "", "", "猫が好き", "", "", "", "", words, emptyList(), "")

    @Test
    fun speechDiffScoresEachWord() {
        // Katakana ネコ and a trailing full stop still count as a match: no differences, and every
        // word passes.
        val right = SpeechDiff.compare(lesson.text, words, "ネコが好き。")
        assertTrue(right.differences.isEmpty())
        assertEquals(listOf(true, true, true), SpeechDiff.wordResults(lesson.text, words, right))
        // Reading すし in place of すき shows as the single pair き to し and fails only the last word.
        val wrong = SpeechDiff.compare(lesson.text, words, "ねこがすし")
        assertEquals(listOf("き" to "し"), wrong.differences)
        assertEquals(listOf(true, true, false), SpeechDiff.wordResults(lesson.text, words, wrong))
    }

    @Test
    fun spokenCheckPicksTheClosestWording() {
        val other = Wording("猫が大好き", "", listOf(words[0], words[1], word(2, "大好き", "だいすき", "love")), natural = false, why = "strong")
        // The spoken 大好き matches only the extra wording, so index 0 of that list is chosen, fully
        // matched and carrying its why text; saying the lesson's own text gives -1.
        val match = SpokenCheck.closest(lesson, listOf(other), "ねこがだいすき")
        assertEquals(0, match.wording)
        assertTrue(match.full)
        assertEquals("strong", match.flagged)
        assertEquals(-1, SpokenCheck.closest(lesson, listOf(other), "ねこがすき").wording)
    }

    @Test
    fun dictationMarksHeardAndWritten() {
        val context = Dictation.Context(listOf(lesson))
        fun graded(typed: String) = Dictation.compare(lesson, typed, context).let { r -> r.usable to r.words.map { it.heard to it.written } }
        assertEquals(true to listOf(true to true, true to true, true to true), graded("猫が好き"))
        // Kana for a kanji word: heard, and its spelling wrong once kanji are typed.
        assertEquals(true to listOf(true to false, true to true, false to null), graded("ねこが好"))
        // All-kana input counts every word as heard; the two kanji words get null for spelling,
        // while が, written as it is read, is true.
        assertEquals(true to listOf(true to null, true to true, true to null), graded("ねこがすき"))
        // Blank input is not usable and nothing counts as heard; romaji input is not usable
        // either.
        assertEquals(false to listOf(false to null, false to null, false to null), graded(" "))
        assertFalse(Dictation.compare(lesson, "neko ga suki", context).usable)
    }
}
