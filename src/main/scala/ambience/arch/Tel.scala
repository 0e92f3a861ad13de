package ambience.arch

import monix.eval.Task

import scala.annotation.targetName

/** `.tel` lifts a step into an EitherTELM for-comprehension: a TELM as it is, a plain Task as a Right. */
extension [T](t: TELM[T]) def tel: EitherTELM[T] = EitherTELM(t)

extension [T](t: Task[T]) @targetName("telTask") def tel: EitherTELM[T] = EitherTELM(t.map(Right(_)))
