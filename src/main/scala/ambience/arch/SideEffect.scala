package ambience
package arch

trait SideEffect {
  def run(): Unit
}

object SideEffect {
  def apply(fn: => Boolean)
           (te: ToggleEffect): Unit = {
    // Exactly one of onTrue or onFalse runs.
    te.lift(fn).run()
  }

  def apply(fn: => Boolean)
           (se: SideEffect): Unit = {
    // se is skipped when fn is false.
    if (fn) se.run()
  }

  // forces evaluation of the effect
  @inline def run[A](fn: => A): Unit = {
    fn
    ()
  }
}

/**
 * By-name fn is re-evaluated on every run(), not cached.
 */
class DefaultSideEffect[A](fn: => A) extends SideEffect {
  def run(): Unit = SideEffect.run(fn)
}

/*
 * Utility: designates two different effects,
 * chosen by a boolean outcome.
 */
final case class ToggleEffect(onTrue: SideEffect, onFalse: SideEffect) {
  def lift(b: Boolean): SideEffect = if ( b ) onTrue else onFalse
}

/*
 * Runs more than one effect, in order
 */
class SideEffects(all: Seq[SideEffect]) extends SideEffect {
  def run(): Unit = all.foreach(_.run())
}
