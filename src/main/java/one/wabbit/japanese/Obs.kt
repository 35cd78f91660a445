/*
 * Records one rating of a Kc; correct and takes remain mutable.
 */
package one.wabbit.japanese

internal class Obs(
    val kc: Kc, val at: Long, val signal: Signal, val rating: Int,
    var correct: Boolean, var takes: Int = 1, val presentation: Long = 0, val aided: Boolean = false,
)
