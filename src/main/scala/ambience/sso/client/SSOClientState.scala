/*
 * Holds pending authorizations by OAuth state in memory; the default keeps them in one concurrent
 * TrieMap shared by all callers.
 */
package ambience
package sso
package client
import monix.eval.Task

import scala.collection.concurrent.TrieMap

trait SSOClientState {
  def set(state: ClientModel.State, auth: ClientModel.AwaitingAuth): Task[Unit]
  def get(state: ClientModel.State): Task[Option[ClientModel.AwaitingAuth]]
  def delete(state: ClientModel.State): Task[Unit]
}

object DefaultSSOClientState extends SSOClientState {
  import ClientModel._

  private val stateMap = new TrieMap[State, AwaitingAuth]

  /**
   * Task.now evaluates its argument eagerly, so the map changes when set is called, even if the
   * Task never runs.
   */
  def set(state: State, auth: AwaitingAuth): Task[Unit] = Task.now {
    stateMap.put(state, auth); ()
  }

  def get(state: State): Task[Option[AwaitingAuth]] =
    Task.now(stateMap.get(state))

  def delete(state: State): Task[Unit] = Task.now {
    stateMap -= state; ()
  }
}
