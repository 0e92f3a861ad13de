/*
 * Indexes calendars by id and by name for direct lookup.
 */
package ambience.scheduler.calendar

import ambience.scheduler.CalendarModel._

case class CalendarState(calendars: Seq[Calendar]) {
  private val calendarMap: Map[String, Calendar] =
    // Calendars without an id are left out; with duplicate ids or names, toMap keeps the later
    // calendar.
    calendars.flatMap(c ⇒ c._id.map(id ⇒ id -> c)).toMap

  private val calendarNameMap: Map[String, Calendar] =
    calendars.map(c ⇒ c.name -> c).toMap

  def get(id: String): Option[Calendar] = calendarMap.get(id)
  def getByName(name: String): Option[Calendar] = calendarNameMap.get(name)
}
