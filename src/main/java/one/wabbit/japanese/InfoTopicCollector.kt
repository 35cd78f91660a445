/*
 * Copies each emitted InfoTopic, including null, into a Compose MutableState so composables
 * reading it recompose.
 */
package one.wabbit.japanese

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class InfoTopicCollector(private val info: MutableState<InfoTopic?>) : FlowCollector<InfoTopic?> {
    override suspend fun emit(value: InfoTopic?) { info.value = value }
}
