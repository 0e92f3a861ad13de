/*
 * Computes lhs remainder rhs; the sign follows lhs, so -7 remainder 3 gives -1, and a zero rhs
 * throws ArithmeticException.
 */
package ambience.etl.number.floatops

import java.math.BigDecimal

import ambience.etl.ETLStepType
import ambience.etl.number.FloatArithmeticOperation

object Remainder extends FloatArithmeticOperation with FloatOperation {
  val stepType = ETLStepType("number.float.Remainder")

  def operation(lhs: BigDecimal,
                rhs: BigDecimal): BigDecimal = lhs remainder rhs
}
