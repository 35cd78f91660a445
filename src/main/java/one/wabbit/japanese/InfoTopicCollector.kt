package one.wabbit.japanese

private class InfoTopicCollector(private val info: androidx.compose.runtime.MutableState<one.wabbit.japanese.InfoTopic?>) : kotlinx.coroutines.flow.FlowCollector<one.wabbit.japanese.InfoTopic?> {
    /**
     * Mirrors each emitted topic into Compose state; a null emission clears it.
     */
    override suspend fun emit(value: one.wabbit.japanese.InfoTopic?) {  info.value = value }
}
