package ambience.etl.number

import scala.collection.mutable

/**
 * MedianCalculator class can be used to calculate median of values
 * added to it
 */
class MedianCalculator {
  /**
   * left is a max-heap of the lower half, right a min-heap of the upper; their sizes differ by at
   * most one.
   */
  val left = mutable.PriorityQueue[BigDecimal]()
  val right = mutable.PriorityQueue[BigDecimal]().reverse
  /**
   * getMedian returns 0 before any add.
   */
  private var currentMedian = BigDecimal(0)

  /**
   * Returns median that is up to date
   * with last inserted value
   */
  def getMedian(): BigDecimal = currentMedian

  /**
   * Inserts element into internal structure and calculate
   * new median
   * @param value - BigDecimal representation of added value
   */
  def add(
           value: BigDecimal) = {
    // Adding 1 then 3: 1 goes right, median 1; then 1 moves left, 3 goes right, median 2.
    left.size - right.size match {
      case 0 =>
        if (value < currentMedian){
          left += value
          left.headOption.foreach(currentMedian = _)
        }
        else {
          right += value
          right.headOption.foreach(currentMedian = _)
        }
      case b if b > 0 =>
        if (value < currentMedian)
          right += left.dequeue()
          left += value
        else
          right += value
        (left.headOption, right.headOption) match {
          case (Some(l), Some(r)) => currentMedian = (l + r) / 2
          case _ =>
        }
      case b if b < 0 =>
        if (value < currentMedian)
          left += value
        else
          left += right.dequeue()
          right += value
        (left.headOption, right.headOption) match {
          case (Some(l), Some(r)) => currentMedian = (l + r) / 2
          case _ =>
        }
    }
  }
}
