/*
 * Finds which child indices were added, removed or moved between a source and a target sequence.
 * Adds and removes share doFindRemoved, which matches each source item greedily against the first
 * still-unclaimed target that compare accepts and reports the source indices left unmatched. Each
 * target can be claimed only once.
 */
package com.alvator.vdom

object Util {
  import scala.collection.mutable.ListBuffer

  def findAdds[T](source: Seq[T], target: Seq[T])(compare: (T, T) => Boolean = closeToOrEquals): Seq[Int] =
    // Swaps the roles, so the result holds target indices with no source match, in ascending
    // order.
    doFindRemoved(target, source)(compare).sorted

  def findRemoves[T](source: Seq[T], target: Seq[T])(compare: (T, T) => Boolean): Seq[Int] =
    // Descending order: removing these indices one by one never shifts one still to be removed.
    doFindRemoved(source, target)(compare).sorted.reverse

  private def doFindRemoved[T](
    source: Seq[T], target: Seq[T] )
    (compare: (T, T) => Boolean): Seq[Int] = {
    var availableTargets = target
    val results = new ListBuffer[Int]
    source.zipWithIndex.foreach({ case (vnode, index) =>
      // Source [a, a] against target [a] claims the single a first, so index 1 is reported.
      val (remainingTargets, found) = extract(availableTargets, vnode)(compare)
      if (!found) { results += index }
      availableTargets = remainingTargets
    })
    results.toSeq
  }

  /**
   * Returns (sourceIndex, targetIndex) pairs only for matched items whose index changed: source
   * [a, b] against target [b, a] gives (0, 1) and (1, 0). Unmatched items are skipped.
   */
  def findMovesJP[T](source: Seq[T], target: Seq[T])(compare: (T, T) => Boolean): Seq[(Int, Int)] = {
    val availableTargets = new ListBuffer[(T, Int)] ++ target.zipWithIndex
    val results = new ListBuffer[(Int, Int)]
    source.zipWithIndex.foreach({ case (orig, origIdx) =>
      // The first unclaimed equal target wins, else the first unclaimed one that compare matches,
      // so a kept child that changed still gets its place.
      availableTargets.find(tgt => orig == tgt._1).orElse(availableTargets.find(tgt => compare(orig, tgt._1))) match {
        case Some(found) => {
          availableTargets -= found
          if (found._2 != origIdx) {
            results += ((origIdx, found._2))
          }
        }
        case None => {}
      }})
    results.toSeq
  }

  def extract[T](seq: Seq[T], vnode: T)(compare: (T, T) => Boolean): (Seq[T], Boolean) = {
    val idx = seq.indexWhere(n => compare(n, vnode))
    if (idx >= 0) (seq.patch(idx, Nil, 1), true) else (seq, false)
  }

  def kindOfContains[T](seq: Seq[T], vnode: T)(compare: (T, T) => Boolean): Boolean = {
    // True when any element matches, the same as exists.
    seq.find(compare(_, vnode)).fold(false)(_ => true)
  }
 
  def closeToOrEquals[T](lhs: T, rhs: T): Boolean = {
    (lhs, rhs) match {
      // closeTo is called on the right-hand value with the left one as its argument.
      case (o: VElement, t: VElement) => t.closeTo(o)
      case _ => lhs == rhs
    }
  }
    
}
