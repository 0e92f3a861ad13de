/*
 * Tracks mean and variance in one pass with Welford's method, using BigDecimal for the count, the
 * mean and the sum of squared deviations.
 */
package ambience.etl.number

import java.math.MathContext

// Running mean and variance, updated one value at a time
class VarianceCalculator {
  val zero = BigDecimal(0)
  private var count: BigDecimal  = zero
  private var mean: BigDecimal = zero
  private var sum: BigDecimal = zero

  def add(value: BigDecimal): Unit = {
    count += 1
    // Adding 2 then 4 gives sum 0, then (4-2)*(4-3)=2 with mean 3, so the population variance is 1
    // and the sample variance is 2.
    val delta = mean + (value - mean) / count
    sum += (value - mean) * (value - delta)
    mean = delta
  }

  def getSDPopulation(): BigDecimal =
    if(count.toLong <= 1)
      zero
    else
      BigDecimal(getVariancePopulation().bigDecimal.sqrt(MathContext.DECIMAL128))

  def getSDSample(): Option[BigDecimal] =
    getVarianceSample().map(v => BigDecimal(v.bigDecimal.sqrt(MathContext.DECIMAL128)))

  def getVariancePopulation(): BigDecimal =
    if(count.toLong <= 1)
      zero
    else
      sum / count

  def getVarianceSample(): Option[BigDecimal] =
    if(count.toLong <= 1)
      None
    else
      Some(sum / (count - 1))

}
