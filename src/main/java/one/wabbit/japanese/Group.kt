package one.wabbit.japanese

class Group(
    val skill: Skill,
    val b: Double,
    /** 0 = the plain rates, 1..MARKED.size = marked signals, above that = speech signal pairs. */
    val kind: Int,
    val a: Double,
    val not: Double,
    val recognition: Double,
    val unknown: Boolean,
    val l1: Double,
    val l0: Double,
) {
    var n: Int = 0

    val kcs = ArrayList<Kc>()

    val byNuisance: List<Pair<Double, Double>> =
        if (kind in 1..LearnerModel.MARKED.size) LearnerModel.MARKING.map { at(it, 0.0) }
        else if (kind > LearnerModel.MARKED.size) LearnerModel.SPEECH_FALSES.map { at(0.6, it) }
        else listOf(at(0.6, 0.0))

    /**
     * Mixes the channel's hit and false-alarm rates, weighted by l1 and l0, with [a] weighting the
     * acquired side and [not] the unacquired side.
     */
    fun at(m: Double, fa: Double): Pair<Double, Double> {
        val channel = when {
            // Plain rates bypass the channel and return a and not unchanged.
            kind == 0 -> return a to not
            kind <= LearnerModel.MARKED.size -> Memory.channel(skill, LearnerModel.MARKED[kind - 1], marking = m)
            else -> {
                // Correct and incorrect alternate: combo 0 is SPEECH[0] correct, 1 is SPEECH[0]
                // incorrect, 2 is SPEECH[1] correct.
                val combo = kind - LearnerModel.MARKED.size - 1
                Memory.channel(
                    skill, LearnerModel.SPEECH[combo / 2],
                    correct = combo % 2 == 0, recognition = recognition, speechFalse = fa,
                )
            }
        }
        val acquired = a * channel.hit * l1 + (1 - a) * channel.fa * l0
        val unacquired = not * channel.hit * l1 + (1 - not) * channel.fa * l0
        return acquired to unacquired
    }
}
