package one.wabbit.japanese

import kotlin.math.max
import kotlin.math.pow

class LearnerModel {
  companion object {
    private class Answer(
        val sentence: SentenceEvidence,
        /** The knowledge components the answer covers. */
        val kcs: List<Kc>,
        /** Index of the observed row behind each kc, or a negative value where there is none. */
        val rows: IntArray,
        val at: Long,
    )

    /** One exposure of a kc: its time, its observed row if any, and the evidence weights for and against understanding. */
    internal class Exposure(
        val kc: Kc,
        val at: Long,
        val row: Obs?,
        val ifUnderstood: Double,
        val ifNot: Double,
        val aided: Boolean,
    )

    private fun abilities(
        info: Map<Item, ItemInfo>,
        rows: List<Obs>,
        answers: List<Answer>,
        start: Double,
        params: Params,
    ): Fit {
      val work = Memory.Scratch()
      val known = DoubleArray(17)
      val unknown = DoubleArray(17)
      val neutral = Rates()
      // Leak floor for sentence answers.
      val floor = (params.leakShift + 0.3).coerceIn(0.05, 0.8)
      val returning = answers.filter { !it.sentence.returning && it.kcs.isNotEmpty() }
      // Understood rate of fresh answers, rescaled above the floor and spread over the average number of kcs per answer.
      val compose = if (returning.isEmpty()) 0.9 else {
        // For example, 6 of 10 understood with floor 0.3 gives (0.6 - 0.3) / 0.6 = 0.5, and with 2
        // kcs per answer on average compose is 0.5^(1/2) ≈ 0.71.
        val rate = (returning.count { it.sentence.understood } / returning.size.toDouble() - floor) / (0.9 - floor)
        rate.coerceIn(0.05, 0.98)
          .pow(1.0 / (returning.sumOf { it.kcs.size } / returning.size.toDouble()).coerceAtLeast(1.0))
      }
      val weight = DoubleArray(rows.size) { 1.0 } // rows not covered by an answer keep weight 1
      // Exposures of answered kcs that no observed row covers.
      val borrowed = ArrayList<Exposure>()
      for (answer in answers) {
        val i = answer.sentence
        val withKc = answer.rows
        // Rates for a copy of the sentence with its last flag cleared, under the leak floor.
        val (hits, missed) = answerRates(
            i.copy(i.component1(), i.component2(), i.component3(), i.component4(), i.component5(), i.component6(), i.component7(), false),
            neutral.copy(neutral.component1(), neutral.component2(), neutral.component3(), neutral.component4(), floor, 0.0))
        val status = DoubleArray(answer.kcs.size) { if (withKc[it] >= 0 && rows[withKc[it]].signal in MARKS) 0.1 else compose }
        val product = status.fold(1.0) { e, s -> e * s }
        for ((k, kc) in answer.kcs.withIndex()) {
          // Dividing by status[k] takes this kc's own factor out of the product, so the odds rest
          // on the other kcs; status is never below 0.05, so the division is defined.
          val odds = missed + (hits - missed) * product / status[k]
          // Weight quantised to steps of 0.2 in log space.
          val w = kotlin.math.exp(Math.round(5 * kotlin.math.ln(odds / missed)) / 5.0)
          when {
            withKc[k] >= 0 -> {
              weight[withKc[k]] = w
            }
            else -> borrowed.add(Exposure(kc, i.at, null, w, 1.0, i.aided))
          }
        }
      }
      val byItem = LinkedHashMap<Item, MutableList<Exposure>>()
      rows.forEachIndexed { i, r ->
        byItem.getOrPut(r.kc.item) { ArrayList() }
          .add(Exposure(r.kc, r.at, r, weight[i], 1.0, r.aided))
      }
      borrowed.forEach { e -> byItem.getOrPut(e.kc.item) { ArrayList() }.add(e) }
      val groups = LinkedHashMap<Long, Group>()
      for ((item, observed) in byItem) {
        // Borrowed exposures are appended after the observed ones, so such lists are sorted by time.
        val walk = if (observed.any { it.row == null }) observed.sortedBy { it.at } else observed
        // getValue throws when an item has no info entry.
        val i = info.getValue(item)
        val seen = HashSet<Skill>()
        // 1 when the item's first reading exposure was marked, or rated 1 or lower.
        val alternative = walk.firstOrNull { it.kc.skill == Skill.Reading }?.row?.let {
          if (it.signal == Signal.Marked || it.signal == Signal.MarkedAfterReveal || (it.signal == Signal.Rated && it.rating <= 1)) 1 else 0
        } ?: 0
        // Only the first exposure of each skill counts, and only near the start of the item's history.
        walk.forEachIndexed { p, e ->
          if (!seen.add(e.kc.skill)) return@forEachIndexed
          // The primary skill counts only at position 0 or 1; other skills up to position 3.
          if (p > if (e.kc.skill == primary(item.kind)) 1 else 3) return@forEachIndexed
          // The arrays are shared across exposures, so they are reset to fully known and fully
          // unknown each time.
          Memory.prior(known, 0, 1.0)
          Memory.prior(unknown, 0, 0.0)
          // Replay transfer from earlier exposures of skills that feed this one.
          var now = start
          for (prior in walk.subList(0, p)) {
            if (e.kc.skill in transfers(prior.kc.skill, i)) {
              // Timestamps are milliseconds; dividing by 86,400,000 gives days.
              val at = prior.at / 86_400_000.0
              Memory.age(at - now, work)
              // Borrowed exposures have no row and transfer at a fixed learn rate of 0.1.
              val rate = params.transfer * (prior.row?.let { channel(it, i, neutral).learn } ?: 0.1)
              Memory.transfer(known, 0, rate, params.transferGrowth, work)
              Memory.transfer(unknown, 0, rate, params.transferGrowth, work)
              // The clock only moves forward, so an earlier transfer never rewinds it.
              now = max(now, at)
            }
          }
          // Recall is taken over the days from the last transfer, or from start, to this exposure.
          work.curve.recalls((e.at / 86_400_000.0) - now, work.r)
          var guess = Memory.guess(e.kc.skill, e.aided)
          val speech = e.row

          // 0 for no marking signal, then the marked signals, then the single-take speech signals by correctness.
          val code = when {
            speech == null -> 0
            speech.signal in MARKED -> MARKED.indexOf(speech.signal) + 1
            // With m marked signals, codes 1..m are marked, then each speech signal takes two
            // codes: the even offset when correct, the next one when not.
            speech.signal in SPEECH && speech.takes == 1 -> MARKED.size + 1 + SPEECH.indexOf(speech.signal) * 2 + if (speech.correct) 0 else 1
            else -> 0
          }
          // A nonzero code uses the guess alone; the channel rates and evidence weights apply only
          // to code 0.
          val (hits, misses) =
            if (code != 0) understood(known, work.r, guess) to understood(unknown, work.r, guess)
            else {
              val c = speech?.let { channel(it, i, neutral) }
              val recalled = understood(known, work.r, guess = c?.guess ?: guess)
              val otherScore = understood(unknown, work.r, if (c != null) c.guess else guess)
              val hit = (c?.hit ?: 1.0) * e.ifUnderstood
              val miss = (c?.fa ?: 1.0) * e.ifNot
              (recalled * hit + (1 - recalled) * miss) to (hit * otherScore + (1 - otherScore) * miss)
            }

          val item = e
          val flipped = alternative != 0 && item.kc.skill != Skill.Reading
          val flaw = item.ifUnderstood
          val understood = if (code == 0) 1.0 else flaw
          // Exposures sharing skill, code, quantised difficulty, evidence weights, recognition and flip share a group.
          val grade = e.kc.skill.ordinal * 16L + code
          // Packs the group key as mixed-radix digits; keys stay distinct only while the code is
          // below 16, difficulty*20 rounds into -2000..2000, hits, misses and recognition lie in
          // 0..1, and understood is at least about e^-10.
          val quantDifficulty = grade * 4001 + Math.round(i.difficulty * 20) + 2000
          val quantBoth = (quantDifficulty * 201L + Math.round(hits * 200)) * 201L + Math.round(misses * 200)
          val quantRecog = (quantBoth * 101L + Math.round(i.recognition * 100)) * 101L + Math.round(5 * kotlin.math.ln(understood)) + 50
          val countlessKey = (quantRecog * 2) + (if (flipped) 1L else 0)
          // The group keeps the first exposure's values; later matching exposures only raise n and
          // add their kc.
          val group = groups.getOrPut(countlessKey) { Group(e.kc.skill, i.difficulty, code, hits, misses, i.recognition, flipped, understood, 1.0) }
          group.n++; group.kcs.add(item.kc)
        }
      }
      val groups2 = groups.values.groupBy { it.skill }
      val base = gaussian(0.0, 3.0)
      val grammarBase = gaussian(0.0, 3.0)
      // Posterior over the slope grid from the reading evidence, on every other ability point.
      val logPosterior = SLOPES.indices.map { k ->
        val items = logLikelihood(groups2, Skill.Reading, MARKING.size, SLOPES[k], 2)
        // Uses indices 0, 2, 4 and so on; (THETA.size + 1) / 2 stops at the last index when THETA
        // has an odd size.
        SLOPE_LOG_PRIOR[k] + logSum(DoubleArray(MARKING.size) { ti -> MARKING_LOG_PRIOR[ti] + logSum(DoubleArray((THETA.size + 1) / 2) { base[it * 2] + items[ti][it * 2] }) })
      }
      val weighting = normalise(logPosterior.toDoubleArray())
      // The slope is the posterior's geometric mean.
      val best = SLOPES.indices.sumOf { weighting[it] * kotlin.math.ln(SLOPES[it]) }.let { kotlin.math.exp(it) }
      val reading = logLikelihood(groups2, Skill.Reading, MARKING.size, best)
      val grammar = logLikelihood(groups2, Skill.Grammar, MARKING.size, best)
      // Marking rate posterior from reading and grammar evidence, with a tilt on its log-odds.
      val markingLog = DoubleArray(MARKING.size) { mi ->
        MARKING_LOG_PRIOR[mi] + params.markingTilt * kotlin.math.ln(MARKING[mi] / (1 - MARKING[mi])) + logSum(DoubleArray(THETA.size) { base[it] + reading[mi][it] }) + logSum(DoubleArray(THETA.size) { grammarBase[it] + grammar[mi][it] })
      }
      val markingPosterior = normalise(markingLog)
      val markingDemand = MARKING.indices.sumOf { markingPosterior[it] * MARKING[it] }
      val posteriors = LinkedHashMap<Skill, DoubleArray>()
      posteriors[Skill.Reading] = mixed(base, reading, markingPosterior)
      posteriors[Skill.Grammar] = mixed(grammarBase, grammar, markingPosterior)

      val (readingMean, readingVar) = moments(posteriors.getValue(Skill.Reading))
      // Speaking and kanji reading start from priors placed below reading ability.
      val spoken = logLikelihood(groups2, Skill.Speaking, SPEECH_FALSES.size, best)
      val spokenPrior = below(readingMean, params, readingVar, Skill.Speaking)
      val kanjiPrior = below(readingMean, params, readingVar, Skill.KanjiReading)
      val kanji = logLikelihood(groups2, Skill.KanjiReading, SPEECH_FALSES.size, best)
      val speechPosterior = normalise(DoubleArray(SPEECH_FALSES.size) { si ->
        SPEECH_LOG_PRIOR[si] + logSum(DoubleArray(THETA.size) { spokenPrior[it] + spoken[si][it] }) + logSum(DoubleArray(THETA.size) { kanjiPrior[it] + kanji[si][it] })
      })
      val skillDemand = (SPEECH_FALSES.indices.sumOf { speechPosterior[it] * SPEECH_FALSES[it] } + params.speechShift).coerceIn(0.05, 0.6)
      val dissolvedSpoken = mixed(spokenPrior, spoken, speechPosterior)
      val dissolvedKanji = mixed(kanjiPrior, kanji, speechPosterior)

      posteriors[Skill.Speaking] = dissolvedSpoken
      posteriors[Skill.KanjiReading] = dissolvedKanji
      val rates = LinkedHashMap<Group, DoubleArray>()
      groups.values.forEach { rates[it] = it.at(markingDemand, skillDemand) }

      /**
       * Spelling must be among these keys; its posterior is read below and getValue throws when it
       * is absent.
       */
      for (skill in OFFSET.keys - Skill.Speaking - Skill.KanjiReading) {
        posteriors[skill] = posterior(groups2, rates, best, skill, below(readingMean, params, readingVar, skill))
      }
      // Handwriting's prior sits 1.5 below spelling, with its variance widened.
      val (spellMean, spellVar) = moments(posteriors.getValue(Skill.Spelling))
      /**
       * The extra 2.25 is 1.5 squared; a spelling variance of 1 becomes a standard deviation of
       * sqrt(3.25) ≈ 1.80.
       */
      posteriors[Skill.Handwriting] = posterior(groups2, rates, best, Skill.Handwriting, gaussian(spellMean - 1.5, Math.sqrt(spellVar + 2.25)))

      val tables = posteriors.mapValues { (_, post) ->
        Table.of(-40.0, 40.0, 0.05) { a -> THETA.indices.sumOf { post[it] * SIGMOID.at(THETA[it] * best + a) } }
      }
      val overlay = HashMap<Kc, DoubleArray>()
      for (group in groups.values) {
        if (group.unknown) { group.kcs.forEach { overlay[it] = DoubleArray(3) { 0.02 } }; continue } // unknown groups get a flat low rate per outcome
        val memory = posteriors.getValue(group.skill)
        // Divides this group's own likelihood out of the skill posterior, so its outcome rates are
        // not judged by its own evidence.
        val lik = DoubleArray(THETA.size) { memory[it] / likelihood(rates, best, group, it) }
        val total = lik.sum()
        val met = DoubleArray(3) { f -> THETA.indices.sumOf { lik[it] * SIGMOID.at(best * (THETA[it] - group.b) + Factor.u[f]) } / total }
        group.kcs.forEach { overlay[it] = met }
      }
      return Fit(posteriors, tables, overlay, markingDemand, skillDemand, best)
    }
  }
}
