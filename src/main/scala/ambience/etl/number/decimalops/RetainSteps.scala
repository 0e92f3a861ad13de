/*
 * Groups ten decimal retain step kinds, each binding a step id under number.decimal to a factory
 * for its DecimalRetainOp. The objects differ only in the id string and the op class built, and
 * everything else comes from DecimalRetain. buildOp is the one place here where an op is created.
 */
package ambience.etl.number.decimalops

import ambience.etl.ETLStepType

object RetainSteps {

  object AverageRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.AverageRetain")
    /**
     * Each buildOp call makes a new op, so separate calls never share one instance.
     */
    override def buildOp(): DecimalRetainOp = new DecimalRetain.Avg
  }

  object MaxRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.MaxRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.Max
  }

  object MedianRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.MedianRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.Median
  }

  object MinRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.MinRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.Min
  }

  object ProductRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.ProductRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.Product
  }

  /**
   * Population and sample forms are separate steps, pairing PopulationStdDev here with
   * SampleStdDev below.
   */
  object StandardDeviationPopulationRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.StandardDeviationPopulationRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.PopulationStdDev
  }

  object StandardDeviationSampleRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.StandardDeviationSampleRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.SampleStdDev
  }

  object SumRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.SumRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.Sum
  }

  /**
   * The variance steps mirror the deviation pair, with the population form here and the sample
   * form next.
   */
  object VariancePopulationRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.VariancePopulationRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.PopulationVariance
  }

  object VarianceSampleRetain extends DecimalRetain {
    override val stepType = ETLStepType("number.decimal.VarianceSampleRetain")
    override def buildOp(): DecimalRetainOp = new DecimalRetain.SampleVariance
  }

}
