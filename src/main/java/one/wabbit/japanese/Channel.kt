package one.wabbit.japanese

/** One channel: its hit/false-alarm/guess rates, learn probability, growth
 * rate, and grade. Derived quantities ([miss], [logitLearn]) are precomputed. */
class Channel(val hit: Double, val fa: Double, val guess: Double, val learn: Double, val growth: Double, val grade: Int) {
    /** hit*guess + (1-guess)*fa */
    val miss = hit * guess + (1 - guess) * fa
    /** logit(learn) = log(learn/(1-learn)). */
    val logitLearn = Math.log(learn / (1 - learn))
}
