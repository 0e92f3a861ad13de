/*
 * Declares a per-user, asynchronous read interface over org charts: listing charts and their
 * hierarchies, then looking up and navigating nodes within a chosen hierarchy. Calls return monix
 * Tasks, so no work runs until the caller executes them.
 */
package ambience.api

import ambience.api.OrgChart._
import ambience.module.UserDB.User
import io.circe.Json
import monix.eval.Task

trait OrgChart {
  def getOrgCharts(user: User): Task[List[Name]]
  def getHierarchies(user: User, orgChart: Name): Task[List[Hierarchy]]

  def getNodeDetails(user: User, orgChart: Name, key: Key): Task[List[NodeDetails]]
  def getNodeDetails(user: User, orgChart: Name, hierarchy: Hierarchy, key: Key): Task[List[NodeDetails]]
  def getParent(user: User, orgChart: Name, hierarchy: Hierarchy, key: Key): Task[NodeDetails]
  def getChildren(user: User, orgChart: Name, hierarchy: Hierarchy, key: Key): Task[List[NodeDetails]]
  def getAncestors(user: User, orgChart: Name, hierarchy: Hierarchy, key: Key): Task[List[NodeDetails]]
  def getDescendants(user: User, orgChart: Name, hierarchy: Hierarchy, key: Key): Task[List[NodeDetails]]
}

object OrgChart {
  final case class Name(value: String) extends AnyVal
  final case class Hierarchy(value: String) extends AnyVal
  /**
   * Identifies a node by its type and value together; having two fields means it cannot be an
   * AnyVal wrapper like Name and Hierarchy.
   */
  final case class Key(nodeType: String, value: String)
  final case class NodeDetails(key: Key, hierarchies: List[Hierarchy], json: Json)
}
