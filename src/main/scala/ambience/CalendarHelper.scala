package ambience

object CalendarHelper {

  val Gregorian = "gregorian"
  val Buddhist  = "buddhist"

  // CE year + BuddhistOffset = Buddhist year
  val BuddhistOffset = 543

  /** Returns the display label for a given CE year in the specified calendar. */
  def yearLabel(year: Int, calendar: String): String =
    if (calendar == Buddhist) (year + BuddhistOffset).toString
    else year.toString

  /** Converts a year from the user’s local calendar, to the Common Era. */
  def localYearToCE(year: Int, calendar: String): Int =
    // Case-sensitive exact match; any other calendar string, including unknown ones, leaves the
    // year unchanged.
    if (calendar == Buddhist) year - BuddhistOffset
    else year
}
