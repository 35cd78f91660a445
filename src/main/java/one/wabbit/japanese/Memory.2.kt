package one.wabbit.japanese

import org.json.JSONObject

fun MemoryCard.toJson(): String = org.json.JSONObject().apply {
    put("key", key); put("kind", kind); put("label", label); put("identity", identity)
    put("sourceLesson", sourceLesson); put("lastLesson", lastLesson)
    put("stability", stability); put("difficulty", difficulty); put("state", state)
    put("lastReview", lastReview); put("dueAt", dueAt); put("reviews", reviews)
    put("lapses", lapses); put("deferredUntil", deferredUntil)
}.toString()

/**
 * deferredUntil is read with optLong, so JSON without it loads as 0. Every other field is
 * required, and a missing one throws.
 */
fun memoryCardFromJson(text: String): MemoryCard = JSONObject(text).run {
    MemoryCard(
        getString("key"), getString("kind"), getString("label"), getString("identity"),
        getString("sourceLesson"), getString("lastLesson"), getDouble("stability"),
        getDouble("difficulty"), getInt("state"), getLong("lastReview"), getLong("dueAt"),
        getInt("reviews"), getInt("lapses"), optLong("deferredUntil")
    )
}
