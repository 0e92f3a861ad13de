/*
 * Wraps a TELM value so that Right results chain through map and flatMap in for-comprehensions.
 */
package ambience
package arch

import monix.eval._

final case class EitherTELM[T](value: TELM[T]) {
  def map[A](f: T => A): EitherTELM[A] =
    EitherTELM[A] {
      value.map(e => e.map(f))
    }
    
  def flatMap[A](f: T => EitherTELM[A]): EitherTELM[A] =
    EitherTELM[A] {
      value.flatMap {
        case Right(result) => f(result).value
        // A Left skips f and is rewrapped with the new type parameter.
        case Left(msg) => Task.now(Left(msg))
      }
    }
}
