/*
 * Checks that Course.plan orders a session as reads of returns, then recall reviews, then one
 * task, with the fluency scene last.
 */
package one.wabbit.japanese

import org.junit.Assert.assertEquals
import org.junit.Test

class CourseTest {
    @Test
    fun planOrdersReturnsRecallsOneTaskAndFluency() {
        val plan = Course.plan(
            returns = listOf("a", "scene", "a", "b", "c"),
            recalls = listOf(RecallChoice("k1", listOf("b", "d")), RecallChoice("k2", listOf("w")), RecallChoice("k3", listOf("e"))),
            tasks = listOf(PlanEntry("Speak", "d"), PlanEntry("Dictation", "f"), PlanEntry("Speak", "g")),
            scene = setOf("scene"),
            waiting = setOf("w"),
            fluencyScene = "scene",
        )
        // Traced from the inputs: a and b are each read once, while scene and c are not read; k2
        // gets no review because its only choice, w, is waiting; only Dictation f is kept of the
        // tasks.
        assertEquals(
            listOf(
                PlanEntry("Read", "a"), PlanEntry("Read", "b"),
                PlanEntry("Review", "d", "k1"), PlanEntry("Review", "e", "k3"),
                PlanEntry("Dictation", "f"), PlanEntry("Fluency", "scene"),
            ),
            plan,
        )
    }
}
