package one.wabbit.japanese

/**
 * The course's branch rules: the readiness gate and the returns budget.
 */
object Course {
    /** At most this many returns in one plan. */
    const val MAX_RETURNS = 2

    /** At most this many failed returns. */
    const val MAX_FAILED_RETURNS = 2

    /** At most this many due recalls woven into the station's open. */
    const val MAX_RECALLS = 3

    /** Readiness at which a parked lesson comes back. */
    const val UNPARK_READINESS = 0.5

    /**
     * Whether the [nextNew]'th new lesson starts a new group (or runs past the last one), so the
     * previous group is closed.
     */
    fun atBoundary(lessons: List<Lesson>, nextNew: Int): Boolean =
        nextNew > 0 && (nextNew >= lessons.size || lessons[nextNew].groupId != lessons[nextNew - 1].groupId)

    /**
     * Orders the station: returns first, then due recalls, then one task, then the fluency scene.
     * No lesson appears twice.
     */
    fun plan(
        returns: List<String>,
        recalls: List<RecallChoice>,
        tasks: List<PlanEntry>,
        scene: Set<String>,
        waiting: Set<String>,
        fluencyScene: String?,
    ): List<PlanEntry> {
        // Holds every lesson placed so far, so no lesson is planned twice.
        val taken = HashSet<String>()
        val plan = ArrayList<PlanEntry>()

        for (lesson in returns) {
            if (plan.size == MAX_RETURNS) break
            // A return already in the scene or already planned is skipped without using a slot.
            // Only added entries count toward MAX_RETURNS.
            if (lesson in scene || !taken.add(lesson)) continue
            plan += PlanEntry("Read", lesson)
        }

        var asked = 0
        // A snapshot taken after the returns. Recalls added later are caught by the separate check
        // on taken.
        val attempted = scene + waiting + taken
        for (recall in recalls) {
            if (asked == MAX_RECALLS) break
            // A recall whose lessons are all attempted or taken adds nothing and does not count
            // toward MAX_RECALLS.
            val word = recall.lessons.firstOrNull { it !in attempted && it !in taken } ?: continue
            taken += word
            plan += PlanEntry("Review", word, recall.card)
            asked++
        }

        // Only the first eligible task is added, even if later ones are free.
        tasks.firstOrNull { it.lessonId !in attempted && it.lessonId !in taken }?.let {
            taken += it.lessonId
            plan += it
        }

        if (fluencyScene != null) plan += PlanEntry("Fluency", fluencyScene)

        return plan
    }
}
