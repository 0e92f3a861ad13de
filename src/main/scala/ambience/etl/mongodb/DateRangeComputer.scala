/*
 * Turns two "yyyy-mm-dd" strings into the fewest keys that cover the inclusive date range: whole
 * years where it can, then whole months, then single days. If either string does not parse, or the
 * start is after the end, the result is an empty list. Recursion first trims partial months off
 * both ends as day keys, then trims partial years as month keys. The returned list is not in date
 * order.
 */
package ambience.etl.mongodb

import java.time.LocalDate
import scala.util.Try

object DateRangeComputer {

  /**
    * Returns list of date keys, where each key has format "2017", "2017-02" or "2017-02-01".
    * Selected format depends on input strings.
    */
  def range(from: String, to: String): List[String] = {
    val optList = for {
      fromYmd <- YMD(from)
      toYmd <- YMD(to)
      result <- buildRange(fromYmd, toYmd)
    } yield result
    optList.getOrElse(List.empty)
  }

  /**
   * Checks only the shape of the string; an impossible date such as 2017-02-30 is rejected later
   * by LocalDate.of in YMD.apply.
   */
  val YYYYMMDD =
    """([1-2][0-9][0-9][0-9])-([0-1][0-9])-([0-3][0-9])""".r

  def buildRange(from: YMD, to: YMD): Option[List[String]] = {
    (from, to) match {
      case (f, t) if f == t => Some(List(from.key))
      case (f, t) if f < t  => Some(accumulate(from, to, List.empty[String]))
      case _                => None
    }
  }

  def accumulate(from: YMD,
                 to: YMD,
                 found: List[String]): List[String] = {
    if (from < to) {
      // Example: for 2017-01-30 to 2017-03-01, this emits Jan 30 and Jan 31, the end trim emits
      // Mar 1, and "2017-02" follows.
      if (from.d != 1) accumulate(from.next, to, from.key :: found)
      else if (!lastOfMonth(to))
        // Walks the end back until it is a month's last day; like the start keys, these keys are
        // prepended, so they end up out of order.
        accumulate(from, to.prev, to.key +: found)
      else accumulateYM(YM(from.y, from.m), YM(to.y, to.m), found)
    } else if (from == to) from.key :: found
    else found
  }

  def accumulateYM(from: YM, to: YM, found: List[String]): List[String] = {
    if (from < to) {
      if (from.m != 1) accumulateYM(from.next, to, from.key :: found)
      else if (to.m != 12) accumulateYM(from, to.prev, to.key +: found)
      else accumulateY(Y(from.y), Y(to.y)) ::: found
    } else if (from == to) from.key :: found
    else found
  }

  def accumulateY(from: Y, to: Y): List[String] = {
    (from.y to to.y).map(Y(_)).toList.map(_.key)
  }

  /**
   * True when the next day falls in another month, which handles both short months and leap years.
   */
  def lastOfMonth(ymd: YMD): Boolean = ymd.next.m != ymd.m

  sealed trait Part {
    def key: String
  }

  case class YMD(localDate: LocalDate)
      extends Part
      with Ordered[YMD] {
    lazy val y = localDate.getYear
    lazy val m = localDate.getMonthValue
    lazy val d = localDate.getDayOfMonth
    def key = f"$y%04d-$m%02d-$d%02d"
    def next = YMD(localDate plusDays 1)
    def prev = YMD(localDate minusDays 1)
    override def compare(o: YMD) = localDate compareTo o.localDate
  }

  object YMD {
    def apply(s: String): Option[YMD] = {
      s match {
        case YYYYMMDD(y, m, d) =>
          // Try turns the DateTimeException from an out-of-range month or day into None.
          Try(LocalDate.of(y.toInt, m.toInt, d.toInt)).map(YMD(_)).toOption
        case _ => None
      }
    }
  }

  case class YM(y: Int, m: Int) extends Part with Ordered[YM] {
    def key = f"$y%04d-$m%02d"
    def next = if (m == 12) YM(y + 1, 1) else YM(y, m + 1)
    def prev = if (m == 1) YM(y - 1, 12) else YM(y, m - 1)
    override def compare(o: YM) =
      if (y < o.y) -1
      else if (y > o.y) 1
      else if (m < o.m) -1
      else if (m > o.m) 1
      else 0
  }

  case class Y(y: Int) extends Part {
    def key = f"$y%04d"
    def next = Y(y + 1)
    def prev = Y(y - 1)
  }
}
