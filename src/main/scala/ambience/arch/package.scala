/*
 * Gives short names for results that are either a LogMessage or a value, optionally inside a monix
 * Task, plus shared Unit-success values and error helpers.
 */
package ambience

import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{Error => LMError}
import monix.eval.Task

package object arch {
  type ELM[T]  = Either[LogMessage, T]
  type TELM[T] = Task[ELM[T]]
  type ELMU    = ELM[Unit]
  type TELMU   = TELM[Unit]

  def left[T](lm: LogMessage): ELM[T] = Left(lm)
  def right[T](t: T): ELM[T]          = Right(t)

  val RUnit : ELMU  = Right(())
  val TRUnit: TELMU = Task.now(RUnit)

  def lmError(msg: String): LogMessage = LMError(msg)

  def leftError[T](msg: String): ELM[T] = left(lmError(msg))
}
