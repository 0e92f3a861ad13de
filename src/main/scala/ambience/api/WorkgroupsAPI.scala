/*
 * Serves workgroup lookups by delegating to a WorkgroupsAPI fetched from Elixir on first use, or
 * to a stand-alone implementation returning an empty list if that fetch throws. allInfo turns the
 * returned pairs into an Id-to-Name map. Artifact suppliers are kept in a mutable registry keyed
 * by supplier id: addArtifactSupplier fills it, and getArtifactSupplier and artifactSuppliers read
 * it.
 */
package ambience
package api

// Elixir
import com.alvator.arch.{LogMessage, Elixir}

// Monocle
import com.alvator.json.JsonLens

// Monix
import monix.eval.Task
import monix.reactive.Observable

// MongoDB / Bson
import org.mongodb.scala.bson.collection.immutable.Document

// circe
import io.circe.{Decoder, Encoder, Json}

// Ambience
import module.UserDB.User
import util.ONConverter

/** Workgroup API: resolves workgroup IDs to their names.
  */
trait WorkgroupsAPI
{
  import WorkgroupsAPI._

  /** Returns the id and name of all workgroups.
    */
  def all(user: User): Task[List[IdName]]
}

/** WorkgroupsAPI feature and support objects.
  */
object WorkgroupsAPI extends WorkgroupsAPI
{
// Workgroups

  final case class IdName(id: String, name: String)

  object IdName
  {
    // circe codecs
    implicit val encoder: Encoder[IdName] = Encoder.AsObject.derived[IdName]

    implicit val decoder: Decoder[IdName] = Decoder.derived[IdName]
  }

  final case class Id(value: String) extends AnyVal
  final case class Name(value: String) extends AnyVal

  final case class Info(lookup: Map[Id, Name])

  def allInfo(user: User): Task[Info] =
  for (set <- api all user)
  yield
    // toMap keeps the last pair for a repeated id, so a later workgroup with the same id replaces
    // the earlier name.
    Info(
      (for (idn <- set.toSeq)
      yield
        (Id(idn.id) -> Name(idn.name))).toMap
    )

// Artifacts

  trait ArtifactSupplier
  {
    def id: String

    def label: String
    def fileExtension: String

    def nameLens = JsonLens.root.name.string

    def artifactsWithWorkgroup(user: User, workgroupId: String): Observable[Json]
    def artifactCountWithWorkgroup(user: User, workgroupId: String): Task[Int]

    def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage]
    def remove(workgroupId: String): Task[Unit]
  }

  def addArtifactSupplier(supplier: ArtifactSupplier): Unit =
    // Registering a second supplier under an existing id replaces the first one.
    registry.put(supplier.id, supplier)

  def getArtifactSupplier(supplierId: String): Option[ArtifactSupplier] =
    registry.get(supplierId)

  def bsonToJson(doc: Document): Json =
    ONConverter.bsonToRelaxedJson(doc)

  /**
   * Sorting by id gives a fixed order that does not depend on the hash map's iteration order.
   */
  def artifactSuppliers = registry.values.toList sortBy (_.id)

  // Members declared in ambience.api.WorkgroupsAPI
  def all(user: User): Task[List[IdName]] = api all user

  // Implementation
  private lazy val registry = new collection.mutable.HashMap[String, ArtifactSupplier]

  /**
   * Lazy, so Elixir is queried on the first call to all or allInfo rather than when the object
   * starts, and the result is cached afterwards.
   */
  private lazy val api =
  scala.util.Try( Elixir.get[WorkgroupsAPI] ).toOption
  .getOrElse( NoWorkgroupsAPI )

  private object NoWorkgroupsAPI extends WorkgroupsAPI
  {
    def all(user: User): Task[List[IdName]] = Task.now( Nil )
  }
}
