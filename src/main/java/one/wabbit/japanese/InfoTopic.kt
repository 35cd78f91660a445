package one.wabbit.japanese

/** Topics of the informational screens. */
internal enum class InfoTopic { Speech, Recall }
