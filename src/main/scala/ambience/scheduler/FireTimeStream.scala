package ambience.scheduler

import java.time.{Instant, ZoneId, ZonedDateTime}

import com.alvator.arch.{Clock, LoggingMixin}

trait FireTimeStream {
  this: LoggingMixin =>
  def displayString(): String
  def getFireTimeAfter(start: ZonedDateTime): Option[ZonedDateTime]
  def clock: Clock

  def fireTimesStream(start: ZonedDateTime): LazyList[ZonedDateTime] =
    getSafeFireTimeAfter(start) match {
      // Continues from the unshifted d, so a gap shift never changes later fire times.
      case Some(d) => LazyList.cons(fixGaps(d), fireTimesStream(d))
      case None => LazyList.empty
    }

  // Skips fire times older than the misfire threshold and stops at the scheduling window's end
  // or when the next fire time fails to move forward.
  def getSafeFireTimeAfter(start: ZonedDateTime): Option[ZonedDateTime] = {
    // Markers are read once, so the window stays fixed for the whole loop.
    val startMarker = earliest()
    val endMarker = latest()
    var found = false
    var from = start
    var ret: Option[ZonedDateTime] = None
    while (!found)
      getFireTimeAfter(from) match {
        case None => found = true
        case Some(d) =>
          // Guards the loop: a time that fails to advance would otherwise repeat forever.
          if (!d.isAfter(from)) {
            log.warn("Next fire time not advancing for " + displayString())
            found = true
          } else if (d.isAfter(endMarker))
            found = true
          else if (d.isBefore(startMarker))
            from = d
          else {
            ret = Some(d)
            found = true
          }
      }
    ret
  }

  // Moves a local time that falls into a daylight-saving gap to the first valid instant after it.
  private def fixGaps(d: ZonedDateTime): ZonedDateTime =
    // getTransition is null outside gaps and overlaps; an overlap keeps d.
    Option(d.getZone.getRules.getTransition(d.toLocalDateTime))
      .map(conflict => if (conflict.isGap) conflict.getDateTimeAfter.atZone(d.getZone) else d)
      .getOrElse(d)

  private def earliest(): ZonedDateTime =
    Instant.ofEpochMilli(clock.now - SchedulerModule.MISFIRE_THRESHOLD).atZone(ZoneId.systemDefault())

  private def latest(): ZonedDateTime =
    Instant.ofEpochMilli(clock.now).atZone(ZoneId.systemDefault()).plusYears(SchedulerModule.WindowYears)
}
