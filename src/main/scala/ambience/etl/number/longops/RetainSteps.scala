/*
 * Registers four long retain steps: maximum, minimum, product and sum. Each one pairs a step type
 * identifier with a buildOp factory. Every call to buildOp constructs a new instance of the
 * matching LongRetain op.
 */
package ambience.etl.number.longops

import ambience.etl.ETLStepType
import ambience.etl.number.longops.LongRetain.{Max, Min, Product, Sum}

object RetainSteps {
  object MaxRetain extends LongRetain {
    override val stepType: ETLStepType = ETLStepType("number.long.MaxRetain")
    /**
     * Each call returns a new Max rather than a shared instance.
     */
    override def buildOp(): LongRetainOp = new Max
  }

  object MinRetain extends LongRetain {
    override val stepType: ETLStepType = ETLStepType("number.long.MinRetain")
    override def buildOp(): LongRetainOp = new Min
  }

  object ProductRetain extends LongRetain {
    override val stepType: ETLStepType = ETLStepType("number.long.ProductRetain")
    override def buildOp(): LongRetainOp = new Product
  }

  object SumRetain extends LongRetain {
    override val stepType: ETLStepType = ETLStepType("number.long.SumRetain")
    override def buildOp(): LongRetainOp = new Sum
  }
}
