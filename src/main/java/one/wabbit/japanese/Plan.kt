package one.wabbit.japanese

// Plan entries are stored one per line as tab-separated activity, lesson id and optional card.
object Plan {
    const val RESUME = "Resume"

    fun encode(entries: List<PlanEntry>): String =
        entries.joinToString("\n") { listOf(it.activity, it.lessonId, it.card.orEmpty()).joinToString("\t") }

    fun decode(text: String): List<PlanEntry> {
        val out = mutableListOf<PlanEntry>()
        for (line in text.lines()) {
            if (line.isBlank()) continue
            val p = line.split('\t')
            // Lines with fewer than two tab-separated fields are dropped, and an empty third field
            // becomes a null card, matching encode.
            if (p.size >= 2) out += PlanEntry(p[0], p[1], p.getOrNull(2)?.ifEmpty { null })
        }
        return out
    }
}
