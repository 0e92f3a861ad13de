/*
 * Builds a mutable tree of pivot headers in which each node combines its parent's constraints with
 * its own, while expansion state is kept and changed by the owning ConstraintTree. Layout queries
 * such as getSpan, getLeaves and flatten treat a collapsed node like a leaf, so they reflect only
 * what is currently expanded. enforceHierarchy removes nodes whose combined constraints match no
 * record in a dataset.
 */
package com.alvator.pivot

import scala.collection.mutable.ListBuffer

case
class ConstraintTreeNode (tree: ConstraintTree, parent: Option[ConstraintTreeNode], constraint: Constraint,
                          initialShowTotals: Boolean) {

  // Register this node with its parent
  parent.foreach((p) => p.children += this)

  private
  var actualShowTotals = initialShowTotals

  val
  children = new ListBuffer[ConstraintTreeNode]

  /**
   * The root's own constraint is left out, because the root starts from an empty set and each
   * child appends its constraint to its parent's set.
   */
  val
  constraints: Constraints = parent.map((p) => p.constraints + constraint).getOrElse(Constraints(List()))

  def showTotals = actualShowTotals

  def isExpanded = tree.isExpanded(this)

  def isRoot = parent.isEmpty

  def getDescendantDepth(): Int = {
    if (!isExpanded || children.isEmpty) {
      0
    } else {
      1 + children.foldLeft(0)((a, c) => math.max(a, c.getDescendantDepth()))
    }
  }

  /**
   * The root counts as depth 1, whereas getAncestorCount gives the root 0.
   */
  def getDepth(): Int = {
    parent match {
      case Some(p) => p.getDepth() + 1
      case None => 1
    }

  }

  /**
   * Changes only this node, not its descendants.
   */
  def hideTotalsForSingleLeaves(): Unit = {
    if (children.size < 2) {
      actualShowTotals = false
    }
  }

  def getDescendants(): List[ConstraintTreeNode] = {

    // Also collects nodes under collapsed children, and a node's children are all added before any
    // of their own descendants.
    def visitor(tn: ConstraintTreeNode, result: ListBuffer[ConstraintTreeNode]): Unit = {
      result ++= tn.children
      tn.children.foreach(visitor(_, result))
    }

    val result = new ListBuffer[ConstraintTreeNode]()
    visitor(this, result)
    result.toList
  }

  def getLeaves(): List[ConstraintTreeNode] = {
    if (children.isEmpty || !isExpanded) {
      List(this)
    } else {
      val leaves = new ListBuffer[ConstraintTreeNode]
      children.foreach((c) => leaves ++= c.getLeaves())
      leaves.toList
    }
  }

  def getAncestorCount(): Int =  parent.map(_.getAncestorCount() + 1).getOrElse(0)

  /**
   * For example, an expanded node with totals shown and two leaf children spans 1 + 1 + 1 = 3.
   */
  def getSpan(): Int = {
    if (children.isEmpty || !isExpanded) {
      1
    } else {
      val totalCount = if (showTotals) 1 else 0
      children.foldLeft(totalCount)((a, c) => a + c.getSpan())
    }
  }

  def expand(): Unit = {
    tree.expand(this)
  }

  def expandAll(): Unit = {
    tree.expandAll(this)
  }
  def collapse(): Unit = {
    tree.collapse(this)
  }

  def toggle(): Unit = {
    if (isExpanded) {
      collapse()
    } else {
      expand()
    }
  }

  /**
   * totalsBefore decides whether an expanded node's total entry goes before or after its
   * children's entries, and a node with showTotals off adds no entry of its own.
   */
  def flatten(totalsBefore: Boolean): List[ConstraintTreeNode] = {
    def build(tn: ConstraintTreeNode, flat: ListBuffer[ConstraintTreeNode]): Unit = {
      if (tn.children.isEmpty || !tn.isExpanded) {
        flat += tn
      } else {
        if (tn.showTotals && totalsBefore) flat += tn
        tn.children.foreach(build(_, flat))
        if (tn.showTotals && !totalsBefore) flat += tn
      }
    }

    val result = new ListBuffer[ConstraintTreeNode]()
    build(this, result)
    result.toList
  }

  def visit(fn: (ConstraintTreeNode) => Unit): Unit = {
    fn(this)
    children.foreach(_.visit(fn))
  }

  def enforceHierarchy(ds: Dataset): Option[ConstraintTreeNode] = {
    if (ds.data.exists(doc => constraints.values.forall(c => c.matches(doc)))) {
      // The children are copied first because the list is cleared before it is refilled, and each
      // recursive call prunes that child's own subtree.
      val cs = new ListBuffer[ConstraintTreeNode]()
      cs ++= children
      children.clear()
      children ++= cs.filter((c) => c.enforceHierarchy(ds).isDefined)
      Some(this)
    } else {
      None
    }
  }
}
