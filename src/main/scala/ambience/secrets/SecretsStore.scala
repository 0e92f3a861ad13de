/*
 * Defines identifiers and content for secrets grouped by location, plus a Location interface that
 * each storage backend implements. The object's helpers look up a location through
 * SecretsStoreAPI.location, then delegate get, update, add and delete to it. A missing location
 * becomes None, false or a logged error, depending on the operation.
 */
package ambience.secrets

import ambience.arch.{EitherTELM, TELM}
import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexUpdate
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

trait SecretsStore {
  import SecretsStore._

  def locations: Observable[LocationId]

  def location(loc: LocationId): Task[Option[Location]]
}

object SecretsStore {

  final case class LocationId(value: String) extends AnyVal

  final case class ContentId(value: String) extends AnyVal

  final case class Id(locationId: LocationId, contentId: ContentId)

  final case class Content(secret: String, optCache: Option[Long])

  /**
   * Both lookups short-circuit, so an unknown location and missing content both end as None.
   */
  def get(id: Id): Task[Option[Content]] =
    (for {
      loc        <- OptionT(SecretsStoreAPI.location(id.locationId))
      optContent <- OptionT(loc.get(id.contentId))
    } yield optContent).value

  def update(doc: Document, locationId: LocationId): Task[Option[CodexUpdate]] =
    (for {
      loc <- OptionT(SecretsStoreAPI.location(locationId))
      out <- OptionT(loc.update(doc))
    } yield out).value

  def add(doc: Document, locationId: LocationId): TELM[Document] =
    (for {
      // Unlike get and update, a missing location here becomes a Left error message rather than
      // None.
      loc <- EitherTELM(SecretsStoreAPI.location(locationId).map(_.toRight(LogMessage.Error("No Location found"))))
      out <- EitherTELM(loc.add(doc))
    } yield out).value

  def delete(id: ContentId, locationId: LocationId): Task[Boolean] =
    (for {
      loc <- OptionT(SecretsStoreAPI.location(locationId))
      out <- OptionT(loc.remove(id))
    } yield out).value.map(optB => optB.getOrElse(false))

  trait Location {

    def all: TELM[List[ContentId]]
    def get(id: ContentId): Task[Option[Content]]

    def add(doc: Document): TELM[Document]

    def update(doc: Document): Task[Option[CodexUpdate]]
    def remove(id: ContentId): Task[Option[Boolean]]

    def isAddable: Boolean
    def id: LocationId

    def isLinkable: Boolean

    /**
     * Derived only from id and the two flags, so implementations need not override it.
     */
    def info: LocationInfo = LocationInfo(id.value, isAddable, isLinkable)
  }

}
