package com.alvator.vdom

class CachedBuilder[T](builder: (T) => VNode) {
  /**
   * Holds just the last input and node, so alternating between two inputs rebuilds every call.
   */
  private var result: Option[(T, VNode)] = None

  /**
    * Note that this isn't properly recursive: it only compares the
    * immediate value (with ==) against the one last built, and rebuilds
    * the node when they differ.
    */

  def build(t: T): VNode =
    result match {
      case Some((x, v)) if x == t =>
        v
      case _ =>
        val v = builder(t)
        result = Some((t, v))
        v
    }
}
