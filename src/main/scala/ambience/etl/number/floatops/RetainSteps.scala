package ambience.etl.number.floatops

import ambience.etl.ETLStepType
import ambience.etl.number.floatops.FloatRetain.*

/**
  * [[ETLSteps]] for performing aggregation operations that return a single value on [[Float]] columns
  */
object RetainSteps:

  /**
    * [[ETLStepType]] for applying [[Avg]]  to a DataFrame
    */
  object AverageRetain extends FloatRetain:
    /**
     * The type string follows the pattern number.float.<object name>, as every step in this file
     * does; new steps should keep to it.
     */
    override val stepType: ETLStepType             = ETLStepType("number.float.AverageRetain")
    /**
     * buildOp is a def, so Avg() is evaluated again on every call rather than once.
     */
    override def buildOp(): FloatRetainOp = Avg()

  /**
    * [[ETLStepType]] for applying [[Max]]  to a DataFrame
    */
  object MaxRetain extends FloatRetain:
    override val stepType: ETLStepType             = ETLStepType("number.float.MaxRetain")
    override def buildOp(): FloatRetainOp = Max()

  /**
    * [[ETLStepType]] for applying [[Median]]  to a DataFrame
    */
  object MedianRetain extends FloatRetain:
    override val stepType: ETLStepType             = ETLStepType("number.float.MedianRetain")
    override def buildOp(): FloatRetainOp = Median()

  /**
    * [[ETLStepType]] for applying [[Min]]  to a DataFrame
    */
  object MinRetain extends FloatRetain:
    override val stepType: ETLStepType             = ETLStepType("number.float.MinRetain")
    override def buildOp(): FloatRetainOp = Min()

  /**
    * [[ETLStepType]] for applying [[Product]]  to a DataFrame
    */
  object ProductRetain extends FloatRetain:
    override val stepType: ETLStepType             = ETLStepType("number.float.ProductRetain")
    override def buildOp(): FloatRetainOp = Product()

  /**
    * [[ETLStepType]] for applying [[PopulationStdDev]]  to a DataFrame
    */
  object StandardDeviationPopulationRetain extends FloatRetain:
    /**
     * The step name puts the measure first and then Population, while the op reverses the order as
     * PopulationStdDev.
     */
    override val stepType: ETLStepType             = ETLStepType("number.float.StandardDeviationPopulationRetain")
    override def buildOp(): FloatRetainOp = PopulationStdDev()

  /**
    * [[ETLStepType]] for applying [[SampleStdDev]]  to a DataFrame
    */
  object StandardDeviationSampleRetain extends FloatRetain:
    /**
     * The sample and population steps differ only in the op they build, so each name must stay
     * paired with its matching op.
     */
    override val stepType: ETLStepType             = ETLStepType("number.float.StandardDeviationSampleRetain")
    override def buildOp(): FloatRetainOp = SampleStdDev()

  /**
    * [[ETLStepType]] for applying [[Sum]]  to a DataFrame
    */
  object SumRetain extends FloatRetain:
    override val stepType: ETLStepType             = ETLStepType("number.float.SumRetain")
    override def buildOp(): FloatRetainOp = Sum()

  /**
    * [[ETLStepType]] for applying [[PopulationVariance]]  to a DataFrame
    */
  object VariancePopulationRetain extends FloatRetain:
    override val stepType: ETLStepType             = ETLStepType("number.float.VariancePopulationRetain")
    override def buildOp(): FloatRetainOp = PopulationVariance()

  /**
    * [[ETLStepType]] for applying [[SampleVariance]]  to a DataFrame
    */
  object VarianceSampleRetain extends FloatRetain:
    /**
     * The variance steps build PopulationVariance and SampleVariance, not the StdDev ops above.
     */
    override val stepType: ETLStepType             = ETLStepType("number.float.VarianceSampleRetain")
    override def buildOp(): FloatRetainOp = SampleVariance()
