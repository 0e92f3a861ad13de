/*
 * Stores tuples twice: in a Classifier that answers constraint lookups, and in a TupleLens whose
 * tuples dump prints. buildTree walks the key fields in order and nests one level per field, using
 * that field's sorted values from the RangeHolder.
 */
package com.alvator.pivot

import com.alvator.coredata.Data._

class TupleSpace(val rangeHolder: RangeHolder) {
  val root = new Classifier()
  val lens = new TupleLens(None, Constraints(List()))

  def addTuple(tuple: Tuple): Unit = {
    root.add(tuple)
    lens.add(tuple)
  }

  /**
   * Pairs the query constraints with whatever the classifier finds, giving None when nothing
   * matches.
   */
  def getTuple(constraints: Constraints): Option[Tuple] = root.find(constraints) map (Tuple(constraints, _))

  def buildTree(keys: List[Field], _showTotals: Boolean = true): ConstraintTree = {
    // With no keys, totals are forced off, and the tree keeps only its root.
    val showTotals = if (keys.nonEmpty) _showTotals else false
    val tree = new ConstraintTree(showTotals)

    def nextLevel(parent: ConstraintTreeNode, keyList: List[Field]): Unit = {
      keyList match {
        case head :: tail =>
          // Depth-first: with keys A (2 values) and B (3 values), each A child gets its own three
          // B children.
          rangeHolder.getRangeSorted(head).foreach(value => {
            val child = ConstraintTreeNode(tree, Some(parent), Constraint(head, value), showTotals)
            nextLevel(child, tail)
          })
        case Nil =>
      }
    }

    nextLevel(tree.root, keys)
    tree
  }

  def dump(): Unit = {
    println("-----TupleSpace------")
    println(lens.tuples.mkString("\n"))
    println("--end of TupleSpace--")
  }
}
