/*
 * Groups four integer retain steps for max, min, product and sum, each pairing its own step type
 * name with an IntRetain operation from buildOp.
 */
package ambience.etl.number.integerops

import ambience.etl.ETLStepType

object RetainSteps {

  object MaxRetain extends IntRetain {
    val stepType: ETLStepType = ETLStepType("number.integer.MaxRetain")
    /**
     * Each buildOp call returns a new operation object, so separate calls get separate instances.
     */
    def buildOp(): IntRetainOp = new IntRetain.Max()
  }

  object MinRetain extends IntRetain {
    val stepType: ETLStepType = ETLStepType("number.integer.MinRetain")
    def buildOp(): IntRetainOp = new IntRetain.Min()
  }

  object ProductRetain extends IntRetain {
    val stepType: ETLStepType = ETLStepType("number.integer.ProductRetain")
    def buildOp(): IntRetainOp = new IntRetain.Product()
  }

  object SumRetain extends IntRetain {
    val stepType: ETLStepType = ETLStepType("number.integer.SumRetain")
    def buildOp(): IntRetainOp = new IntRetain.Sum()
  }

}
