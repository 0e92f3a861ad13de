/*
 * Builds a tree of constraint nodes under the Root constraint and records which nodes are expanded
 * in one mutable set that the expand, collapse and isExpanded calls share.
 */
package com.alvator

package pivot

import scala.collection.mutable.HashSet

//----------------------------------------------------------------------------------------------------------------------

class ConstraintTree(showTotals: Boolean) {

  val root: ConstraintTreeNode = new ConstraintTreeNode(this, None, Constraints.Root, showTotals)

  private val ExpandedSet = HashSet[ConstraintTreeNode]()

  def isExpanded(dtn: ConstraintTreeNode): Boolean = ExpandedSet.contains(dtn)

  /**
   * Nodes without children are never added, so isExpanded stays false for leaves.
   */
  def expand(dtn: ConstraintTreeNode): Unit = {
    if (dtn.children.nonEmpty)
      ExpandedSet += dtn
  }

  def expandAll(dtn: ConstraintTreeNode): Unit = {
    expand(dtn)
    dtn.children.foreach(expandAll)
  }

  /**
   * Collapsing clears the whole subtree, so re-expanding a node does not restore its descendants'
   * expanded state.
   */
  def collapse(dtn: ConstraintTreeNode): Unit = {
    ExpandedSet.remove(dtn)
    dtn.children.foreach(collapse)
  }

  def getLeaves: List[ConstraintTreeNode] = root.getLeaves()

  def getNodes: List[ConstraintTreeNode] = {
    root :: root.getDescendants()
  }
}

//----------------------------------------------------------------------------------------------------------------------
