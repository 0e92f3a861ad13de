/*
 * Declares step and chain-reference types and an interface that runs a chain for a user over a
 * stream of Mongo documents; the single-document overload delegates to the stream-based list
 * variant.
 */
package ambience.api

import ambience.module.UserDB.User
import io.circe.Json
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object ChainRunner {
  final case class ChainStepType(value: String) extends AnyVal
  /**
   * A step with no arguments carries an empty JSON object.
   */
  final case class ChainStep(stepType: ChainStepType, json: Json = Json.obj())
  sealed trait ChainSpec {
    def chainName: String
  }
  /**
   * A chainset is named either by its name or by its id.
   */
  final case class ChainNameSpec(chainsetName: String, chainName: String) extends ChainSpec
  final case class ChainIdSpec(chainsetId: String, chainName: String)     extends ChainSpec

  class ChainRunnerException(msg: String) extends Exception(msg)
}

trait ChainRunner {
  import ChainRunner._

  def runChain(
      user: User,
      chainSpec: ChainSpec,
      init: Observable[Document]): Observable[Document]

  def runChain(
      user: User,
      description: String,
      chain: List[ChainStep],
      init: Document): Observable[Document] =
    // Observable.now emits init once and then completes.
    runChain(user, description, chain, Observable.now(init))

  def runChain(
      user: User,
      description: String,
      chain: List[ChainStep],
      init: Observable[Document]): Observable[Document]
}
