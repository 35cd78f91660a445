package one.wabbit.japanese

/**
 * Replays a learner's lesson history into per-(item, skill) [Evidence] and
 * per-sentence [SentenceEvidence]. Pure: no I/O, nothing persisted.
 */
object KnowledgeHistory {

    /**
     * An Understood that a later Not understood replaced within this many ms is
     * taken for a mis-tap rather than a change of mind.
     */
    const val MIS_TAP_MS = 2_000L

    /** Feedback kind for a sentence judged not understood. */
    const val NOT_UNDERSTOOD = "NotUnderstood"

    /** Feedback kind for a sentence judged understood. */
    const val UNDERSTOOD = "Understood"

    /** Maps the retrieval key of every word and grammar point in [corpus] to its [Item]. */
    fun cardKeys(corpus: Corpus): Map<String, Item> =
        corpus.lessons.flatMapTo(HashSet()) { it.words.map(RetrievalTargets::identity) }.associate { RetrievalTargets.key("Word", it) to Item.word(it) } +
            corpus.lessons.flatMapTo(HashSet()) { it.grammar.map { item -> item.key } }
                .associate { RetrievalTargets.key("Grammar", it) to Item.grammar(it) }

    /**
     * @param cards card key to item, used to attach ratings to their items.
     * @param wordings alternative wordings per lesson, for meaning attempts made
     *   against one of them.
     */
    fun evidence(
        corpus: Corpus,
        presentations: List<Presentation>,
        feedback: List<Feedback>,
        ratings: List<MemoryReview>,
        attempts: List<Attempt>,
        events: List<StudyEvent>,
        cards: Map<String, Item>,
        wordings: Wordings = Wordings.Empty,
    ): Evidences {
        val lessons = corpus.lessons.associateBy { it.id }
        val feedbackBy = feedback.groupBy(Feedback::presentationId)
        val ratingsBy = ratings.groupBy(MemoryReview::presentationId)
        val eventsBy = events.groupBy(StudyEvent::presentationId)
        val out = Out()
        val byId = HashMap<Long, Presentation>()

        for (p in presentations) {
            // An undone presentation is never put in byId, so attempts made under it are dropped
            // in the attempt loop as well.
            if (p.undone) continue
            val lesson = lessons[p.lessonId] ?: continue
            byId[p.id] = p
            val log = eventsBy[p.id].orEmpty()
            // A Start event marks a logged presentation. Without one, the older path rebuilds
            // evidence from feedback and ratings alone. The Start detail holds comma-separated
            // flags.
            val start = log.firstOrNull { it.kind == "Start" }
            val own = feedbackBy[p.id].orEmpty()
            val ownRatings = ratingsBy[p.id].orEmpty()
            val latest = latestRatings(ownRatings, cards)
            if (start == null) legacy(p, lesson, own, latest, out)
            else {
                val flags = start.detail.split(',')
                val screenReader = "screenReader" in flags
                // A screen reader always counts as aided, even without the "aided" flag.
                val aided = screenReader || "aided" in flags
                when (p.activity) {
                    "Review" -> for ((item, r) in latest) {
                        out.items += Evidence(
                            Kc(item, LearnerModel.primary(item.kind)), r.at, Signal.Rated, r.rating,
                            presentation = p.id, aided = aided,
                        )
                    }
                    "Fluency" -> {
                        // A LookedUp detail must read "lessonId:wordIndex". A wrong part count, an
                        // unknown lesson, or a non-numeric or out-of-range index drops the event;
                        // a bad index maps to -1, which getOrNull rejects.
                        val looked = log.filter { it.kind == "LookedUp" }.mapNotNull { e ->
                            val s = e.detail.split(':')
                            if (s.size != 2) return@mapNotNull null
                            val words = lessons[s[0]]?.words ?: return@mapNotNull null
                            words.getOrNull(s[1].toIntOrNull() ?: -1)?.let { it.meaning.id to e.at }
                        }
                        // Only the first lookup of each meaning id in log order gives evidence, so
                        // repeated lookups of one word count once.
                        for ((word, at) in looked.distinctBy { it.first }) {
                            out.items += Evidence(Kc(Item.word(word), Skill.Reading), at, Signal.LookedUp, presentation = p.id)
                        }
                    }
                    "Read" -> {
                        read(p, lesson, own, log, aided, screenReader, out)
                    }
                }
            }
        }

        // Attempts count whatever activity their presentation ran under.
        for (a in attempts) {
            val p = byId[a.presentationId] ?: continue
            val lesson = lessons[p.lessonId] ?: continue
            when (a.kind) {
                "Speech" -> out.perWord(lesson.words, Attempt.speech(a.result),
                    a.at, p.id) { Skill.Speaking to Signal.Spoken }
                "Meaning" -> {
                    val (wording, tried) = Attempt.meaning(a.result)
                    // A negative index means the lesson's own words; otherwise the
                    // attempt was made against one of the lesson's wordings.
                    val words = when {
                        wording < 0 -> lesson.words
                        else -> wordings.of(lesson.id)?.getOrNull(wording)?.words ?: continue
                    }
                    // Once another way was opened, misses are dropped (`null`: no result
                    // for that word); successes still count.
                    val log = eventsBy[p.id].orEmpty()
                    // Any AnotherWay event in this presentation's log counts, whatever its time,
                    // so it also drops misses made before the event.
                    val anotherWay = log.any { it.kind == "AnotherWay" }
                    // For example, [true, false, null] becomes [true, null, null] once another way
                    // was opened.
                    val kept = tried.map { it.takeUnless { anotherWay && it == false } }
                    out.perWord(words, kept, a.at, p.id) {
                        Skill.Speaking to Signal.SpokenFromMeaning
                    }
                }
                // Each result's second flag decides whether reading aloud counts as
                // kanji reading or as speaking.
                "ReadAloud" -> {
                    val tried = Attempt.readAloud(a.result)
                    out.perWord(lesson.words, tried.map { it.first }, a.at, p.id) {
                        (if (tried[it].second) Skill.KanjiReading else Skill.Speaking) to Signal.ReadAloud
                    }
                }
                // Hearing counts for every word; spelling only for words that can be spelt.
                "Dictation" -> {
                    val tried = Attempt.dictation(a.result)
                    out.perWord(lesson.words, tried.map { it.first }, a.at, p.id) {
                        Skill.Listening to Signal.Heard
                    }
                    // The spelling result is each pair's second flag. It is kept only for words
                    // whose spelling can be checked; every other word gets null and is skipped.
                    val spelling = tried.mapIndexed { i, (_, spelt) ->
                        spelt.takeIf { lesson.words.getOrNull(i)?.let(::spelled) == true }
                    }
                    out.perWord(lesson.words, spelling, a.at, p.id) {
                        Skill.Spelling to Signal.Written
                    }
                }
                else -> {}
            }
        }
        // Both lists in time order.
        return Evidences(out.items.sortedBy { it.at }, out.sentences.sortedBy { it.at })
    }

    /**
     * The newest (highest id) rating that was not undone, per card found in [cards].
     * Ratings whose card key is unknown are dropped.
     */
    private fun latestRatings(ratings: List<MemoryReview>, cards: Map<String, Item>): Map<Item, MemoryReview> =
        ratings.filterNot { it.undone }
            .groupBy { cards[it.cardKey] }
            .mapNotNull { (item, saves) -> item?.to(saves.maxBy { it.id }) }
            .toMap()

    /** A feedback kind without its "Undone" suffix. */
    private fun base(kind: String): String = kind.removeSuffix("Undone")

    /** Whether the feedback records an undo. */
    private fun undone(f: Feedback): Boolean = f.kind.endsWith("Undone")

    /**
     * Reconstructs a lesson read before study events were logged (no Start event):
     * evidence comes from the reveal time, the words marked unknown and the latest
     * ratings. Nothing is recorded for a presentation that was never revealed.
     */
    private fun legacy(
        p: Presentation,
        lesson: Lesson,
        own: List<Feedback>,
        latest: Map<Item, MemoryReview>,
        out: Out,
    ) {
        // A presentation that was never revealed gives no evidence at all.
        val at = p.revealedAt ?: return
        val words = own.filter { it.kind == "UnknownWord" }.mapNotNull(Feedback::wordStart).toSet()
        // A marked start position marks its meaning id, so every word sharing that meaning counts
        // as marked.
        val marked = lesson.words.filter { it.start in words }.mapTo(HashSet()) { it.meaning.id }
        val kcs = mutableListOf<Kc>()
        for (word in lesson.words.map { it.meaning.id }.distinct()) {
            val kc = Kc(Item.word(word), Skill.Reading)
            kcs += kc
            val prior = latest[kc.item]
            // An unknown-word mark wins over any rating. A rating, when used, carries its own
            // time, not the reveal time.
            out.items += when {
                word in marked -> Evidence(kc, at, Signal.Marked, presentation = p.id)
                prior != null -> Evidence(kc, prior.at, Signal.Rated, prior.rating, presentation = p.id)
                else -> Evidence(kc, at, Signal.Unmarked, presentation = p.id)
            }
        }
        for (item in lesson.grammar.map { it.key }.distinct()) {
            val kc = Kc(Item.grammar(item), Skill.Grammar)
            kcs += kc
            val prior = latest[kc.item]
            out.items += when {
                prior == null -> Evidence(kc, at, Signal.GrammarSeen, presentation = p.id)
                // A rating of 1 or lower is read as grammar left unclear, not as a rating.
                prior.rating <= 1 -> Evidence(kc, prior.at, Signal.GrammarUnclear, presentation = p.id)
                else -> Evidence(kc, prior.at, Signal.Rated, prior.rating, presentation = p.id)
            }
        }
        // The last sentence judgement, if any, becomes the sentence evidence.
        val judged = own.lastOrNull { it.kind == UNDERSTOOD || it.kind == NOT_UNDERSTOOD }
        if (judged != null) out.sentences += SentenceEvidence(judged.createdAt, kcs, judged.kind == UNDERSTOOD, p.id)
    }

    /**
     * Mints the evidence of one Read presentation from its feedback and event log.
     *
     * Nothing is recorded unless a sentence judgement stands. Words marked unknown
     * and grammar marked unclear give evidence at their earliest mark; unmarked items
     * give evidence only when the sentence was judged not understood before the
     * reveal without any playback before it.
     */
    private fun read(
        p: Presentation,
        lesson: Lesson,
        own: List<Feedback>,
        log: List<StudyEvent>,
        aided: Boolean,
        screenReader: Boolean,
        out: Out,
    ) {
        // This still holds undone judgements: the not-understood-before-reveal test and the
        // reconsidered test look at them too.
        val declared = own.filter { base(it.kind) == UNDERSTOOD || base(it.kind) == NOT_UNDERSTOOD }
            .sortedBy { it.createdAt }
        val verdict = declared.lastOrNull { !undone(it) } ?: return
        // The verdict is never an undone entry, so its kind compares without stripping the suffix.
        val understood = verdict.kind == UNDERSTOOD
        val revealedAt = p.revealedAt
        // An undone mark still counts if it was undone at or after the reveal.
        fun counts(f: Feedback) = !undone(f) || (revealedAt != null && (f.undoneAt ?: Long.MIN_VALUE) >= revealedAt)
        fun afterReveal(f: Feedback) = revealedAt != null && f.createdAt >= revealedAt
        val unknown = own.filter { base(it.kind) == "UnknownWord" && counts(it) }
        val unclear = own.filter { base(it.kind) == "UnclearGrammar" && counts(it) }
        // Judged not understood before the reveal.
        val broken = !understood && revealedAt != null && declared.any {
            base(it.kind) == NOT_UNDERSTOOD && it.createdAt < revealedAt
        }
        // ...and nothing was played before the reveal.
        val weak = broken && log.none {
            (it.kind == "Play" || it.kind == "AutoPlay") && (revealedAt == null || it.at < revealedAt)
        }
        val fallback = revealedAt ?: verdict.createdAt
        // A mark matches the first word with the same start position. A mark with no position, or
        // with no word at that position, is dropped.
        val marks = unknown.mapNotNull { f -> f.wordStart?.let { start -> lesson.words.firstOrNull { it.start == start }?.let { it.meaning.id to f } } }
            .groupBy({ it.first }, { it.second })
        val grammar = unclear.groupBy { it.target }
        val kcs = mutableListOf<Kc>()
        for (word in lesson.words.map { it.meaning.id }.distinct()) {
            val kc = Kc(Item.word(word), Skill.Reading)
            kcs += kc
            val marked = marks[word]
            when {
                marked != null -> {
                    // Repeated marks on one word give a single evidence at the earliest mark.
                    val f = marked.minBy { it.createdAt }
                    out.items += Evidence(
                        kc, f.createdAt, if (afterReveal(f)) Signal.MarkedAfterReveal else Signal.Marked,
                        presentation = p.id, aided = aided,
                    )
                }
                // Unmarked words give evidence only for a not-understood-before-reveal with no
                // playback before the reveal. Otherwise they give nothing.
                weak -> {
                    out.items += Evidence(kc, fallback, Signal.Unmarked, presentation = p.id, aided = aided)
                }
                else -> {}
            }
        }
        for (item in lesson.grammar.map { it.key }.distinct()) {
            val kc = Kc(Item.grammar(item), Skill.Grammar)
            kcs += kc
            val flagged = grammar[item]
            val earliest = flagged?.minBy { it.createdAt }
            when {
                earliest != null -> {
                    out.items += Evidence(
                        kc, earliest.createdAt,
                        if (afterReveal(earliest)) Signal.MarkedAfterReveal else Signal.GrammarUnclear,
                        presentation = p.id, aided = aided,
                    )
                }
                weak -> {
                    out.items += Evidence(kc, fallback, Signal.GrammarSeen, presentation = p.id, aided = aided)
                }
                else -> {}
            }
        }
        // A Withdraw cancels an Understood only when the timestamps match exactly.
        val withdrawn = log.filter { it.kind == "Withdraw" }.mapTo(HashSet(), StudyEvent::at)
        // An earlier, not withdrawn Understood that stood longer than a mis-tap.
        val reconsidered = !understood && declared.any {
            // For example, an Understood at 10,000 ms and a NotUnderstood verdict at 12,500 ms are
            // 2,500 ms apart, over MIS_TAP_MS, so the verdict counts as reconsidered. A verdict at
            // 11,500 ms would count as a mis-tap.
            base(it.kind) == UNDERSTOOD && it.createdAt !in withdrawn &&
                it.createdAt < verdict.createdAt &&
                verdict.createdAt - it.createdAt > MIS_TAP_MS
        }
        out.sentences += SentenceEvidence(verdict.createdAt, kcs, understood, p.id, p.isReview, aided, screenReader, reconsidered)
    }

    /** Whether a word's spelling can be checked: it has ruby or contains katakana. */
    private fun spelled(word: Word): Boolean =
        word.ruby || word.surface.any { it in 'ァ'..'ヺ' }

    /** Item-level and sentence-level evidence, each sorted by time. */
    class Evidences(val items: List<Evidence>, val sentences: List<SentenceEvidence>)

    private class Out {
        val items = mutableListOf<Evidence>()
        val sentences = mutableListOf<SentenceEvidence>()

        /**
         * Write [results] — one result (or `null`, no result) per `words[i]`. Results for
         * the same word and kind become one [Evidence], a first try only if all succeeded.
         */
        fun perWord(words: List<Word>, results: List<Boolean?>, at: Long, presentation: Long, kind: (Int) -> Pair<Skill, Signal>) {
            // results are matched to words by index. Results past the end of words are ignored.
            results.withIndex()
                .mapNotNull { (i, tried) ->
                    val word = words.getOrNull(i) ?: return@mapNotNull null
                    // A null result or an empty meaning id gives no evidence.
                    if (tried == null || word.meaning.id.isEmpty()) return@mapNotNull null
                    // The key holds both the meaning id and the skill and signal pair. A word that
                    // appears twice with [true, false] gives one evidence with correct false.
                    Triple(word.meaning.id, kind(i), tried)
                }
                .groupBy({ it.first to it.second }, { it.third })
                .forEach { (key, tries) ->
                    items += Evidence(Kc(Item.word(key.first), key.second.first), at, key.second.second, presentation = presentation, correct = tries.all { it })
                }
        }
    }
}
