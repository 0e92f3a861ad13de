/*
 * Declares the per-user chain-set queries, each returning a monix Task, and the value types they
 * yield. Results come either as bare id/name pairs or as infos that also carry a list of chain
 * strings, optionally filtered by a Marker and by a set of workgroup names.
 */
package ambience.api

import ambience.api.ChainSetAPI.{ChainSetIdName, ChainSetInfo, Marker}
import ambience.module.UserDB.User
import monix.eval.Task

trait ChainSetAPI {
  def getChainsetIdNames(user: User): Task[List[ChainSetIdName]]
  def getChainsets(user: User): Task[List[ChainSetInfo]]
  def getChainsetsWithMarker(user: User, marker: Marker): Task[List[ChainSetInfo]]
  def getChainsetsForWorkgroups(
    user: User,
    workgroups: Set[String]
  ): Task[List[ChainSetInfo]]
  def getChainsetsWithMarkerForWorkgroups(
    user: User,
    marker: Marker,
    workgroups: Set[String]
  ): Task[List[ChainSetInfo]]
}

object ChainSetAPI {

  final case class Marker(id: String)

  final case class ChainSetIdName(id: String, name: String)
  final case class ChainSetInfo(id: String, name: String, chains: List[String])

  /**
   * Predefined markers to pass to the marker-taking queries; each wraps a fixed string id.
   */
  val DatasetEndpoint: Marker   = Marker("result.DatasetEndpoint")
  val ValidationEndpoint: Marker = Marker("result.ValidationEndpoint")
  val RedirectEndpoint: Marker = Marker("result.RedirectEndpoint")
}
