/*
 * A per-user catalog of named schemas: list schemas, optionally by label, then fetch a schema's
 * fields, uniqueness rules or panel, or validate JSON against it; the companion holds the
 * exchanged types and their circe codecs.
 */
package ambience
package api

import ambience.api.DataCatalog.{Schema, SchemaField, UniqueField}
import ambience.arch.TELMU
import ambience.module.UserDB.User
import ambience.panel.Panel
import com.alvator.webserver.I18N
import io.circe.*
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import monix.eval.Task

trait DataCatalog:
  def getSchemas(user: User, label: Option[String]): Task[List[Schema]]
  def getUniqueFields(user: User, schema: Schema): Task[List[UniqueField]]
  def getFields(user: User, schema: Schema): Task[List[SchemaField]]
  def getPanel(user: User, schema: Schema, language: I18N.Language): Task[Panel]
  /**
   * Unlike the other members, validation returns its result directly rather than as a deferred
   * Task.
   */
  def validate(user: User, schema: Schema, json: Json): TELMU

object DataCatalog:
  final case class Schema(value: String)
  final case class SchemaField(name: String, dataType: String, json: Json)
  object SchemaField:
    implicit val encoder: Encoder[SchemaField] = deriveEncoder[SchemaField]
    implicit val decoder: Decoder[SchemaField] = deriveDecoder[SchemaField]

  /**
   * A uniqueness rule names either one field or several fields that must be unique together.
   */
  sealed trait UniqueField
  final case class SingleUnique(value: String)        extends UniqueField
  final case class CompositeUnique(value: List[String]) extends UniqueField
  object UniqueField:
    /**
     * The derived codec tags each case by class name, e.g. SingleUnique("id") encodes as
     * {"SingleUnique":{"value":"id"}}.
     */
    implicit val encoder: Encoder[UniqueField] = deriveEncoder[UniqueField]
    implicit val decoder: Decoder[UniqueField] = deriveDecoder[UniqueField]
