package one.wabbit.japanese

import java.util.Calendar
import java.util.TimeZone

/** When a skipped or set-aside task leaves circulation and when it comes back. */
object Rests {
  const val PAUSE_AFTER = 3

  /** Return delays by skip count: ten minutes, an hour, a day. */
  val STEPS = listOf(10 * 60_000L, 60 * 60_000L, 24 * 60 * 60_000L)

  /** How long a set-aside task stays hidden: ten minutes. */
  val SET_ASIDE = 10 * 60_000L

  /** The record's primary key. The activity rides in the key so that equal ids from different
   *  activities name different records. */
  fun key(activity: String, id: String): String = "$activity:$id"

  /** When a task skipped [skips] times returns: the delay climbs with the skips and stays at the
   *  last step. */
  fun after(skips: Int, now: Long): Long = now + STEPS[(skips - 1).coerceIn(0, STEPS.lastIndex)]

  /** The next midnight after [now] in [zone]. */
  fun endOfDay(now: Long, zone: TimeZone = TimeZone.getDefault()): Long =
    Calendar.getInstance(zone).apply {
      // Days follow the zone's calendar, so across a clock change the next midnight can be 23 or
      // 25 hours away.
      timeInMillis = now
      set(Calendar.HOUR_OF_DAY, 0)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      // The time is zeroed before the day is added, so a `now` of exactly midnight gives the
      // following midnight, never `now` itself.
      add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis
}
