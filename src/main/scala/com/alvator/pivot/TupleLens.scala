/*
 * Holds a filtered list of tuples with the constraints that produced it; each filter returns a
 * child lens linked to this one as parent, so getTopLens reaches the unfiltered root.
 */
package com.alvator.pivot

import scala.collection.mutable

class TupleLens(parent: Option[TupleLens], constraints: Constraints) {
  val tuples = new mutable.ListBuffer[Tuple]

  def getTopLens(): TupleLens = parent match {
    case None => this
    case Some(p) => p.getTopLens()
  }

  def add(t: Tuple): Unit =
    tuples += t

  def where(constraint: Constraint): TupleLens = {
    val lens = new TupleLens(Some(this), constraints + constraint)
    // Keeps only tuples whose value for the field equals the constraint's value.
    lens.tuples.addAll(tuples.filter(t => t.constraints.get(constraint.field).contains(constraint.value)))
    lens
  }

  def whereValueNotZero(): TupleLens = {
    val lens = new TupleLens(Some(this), constraints)
    // A value of 0 is dropped; non-numbers and non-integral values default to 1 and are kept.
    lens.tuples.addAll(tuples.filter(t => t.value.asNumber.flatMap(_.toInt).getOrElse(1) != 0))
    lens
  }
}
