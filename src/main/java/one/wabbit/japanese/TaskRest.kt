package one.wabbit.japanese

/** A task's rest: its key, the time it rests until and its skip count. */
data class TaskRest(val key: String, val until: Long, val skips: Int)
