package one.wabbit.japanese

/** The whole-model snapshot. */
data class KnowledgeReport(
    val skills: List<SkillEstimate>,
    val fluency: Interval,
    val edge: List<Candidate>,
    val grammar: List<ItemEstimate>,
    val words: List<ItemEstimate>,
    val components: List<ItemEstimate> = emptyList(),
)
