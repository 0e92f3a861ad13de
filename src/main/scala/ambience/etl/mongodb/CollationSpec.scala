/*
 * Turns a collation description, given either as typed fields or as a BSON document, into a driver
 * Collation. The BSON overload reads each field into a CollationSpec and passes it to the typed
 * overload, which feeds the fields that are set into a Collation builder. An unrecognised enum
 * string or strength number is dropped on its own rather than failing the whole build.
 */
package ambience.etl.mongodb

import scala.util.Try
import org.bson._
import org.mongodb.scala.bson.collection.Document
import org.mongodb.scala.model.{Collation, CollationAlternate, CollationCaseFirst, CollationMaxVariable, CollationStrength}

/**
 * Only locale is required; each None leaves the builder's default for that option.
 */
final case class CollationSpec(
  val locale: String,
  val caseLevel: Option[Boolean] = None,
  val caseFirst: Option[String] = None,
  val strength: Option[Int] = None,
  val numericOrdering: Option[Boolean] = None,
  val alternate: Option[String] = None,
  val maxVariable: Option[String] = None,
  val backwards: Option[Boolean] = None,
)

object CollationSpec {
  /**
   * Any exception thrown while building yields None instead of propagating.
   */
  def build(spec: CollationSpec): Option[Collation] = Try {
    val builder = Collation.builder().locale(spec.locale)
    spec.caseLevel.foreach { v => builder.caseLevel(v) }
    spec.caseFirst.flatMap {
      s => CollationCaseFirst.fromString(s).toOption
    }.foreach { v => builder.collationCaseFirst(v) }
    // A strength that fromInt rejects, such as Some(9), leaves strength unset while the other
    // options still apply.
    spec.strength.flatMap {
      i => CollationStrength.fromInt(i).toOption
    }.foreach { v => builder.collationStrength(v) }
    spec.numericOrdering.foreach { v => builder.numericOrdering(v) }
    spec.alternate.flatMap {
      s => CollationAlternate.fromString(s).toOption
    }.foreach { v => builder.collationAlternate(v) }
    spec.maxVariable.flatMap {
      s => CollationMaxVariable.fromString(s).toOption
    }.foreach { v => builder.collationMaxVariable(v) }
    spec.backwards.foreach { v => builder.backwards(v) }

    builder.build()
  }.toOption

  def build(in: BsonDocument): Option[Collation] = {
    val doc = Document(in)
    // A document without a string locale falls back to "en"; other absent fields become None.
    val locale = doc.get[BsonString]("locale").map(_.getValue).getOrElse("en")
    val caseLevel = doc.get[BsonBoolean]("caseLevel").map(_.getValue)
    val caseFirst = doc.get[BsonString]("caseFirst").map(_.getValue)
    val strength = doc.get[BsonInt32]("strength").map(_.getValue)
    val numericOrdering = doc.get[BsonBoolean]("numericOrdering").map(_.getValue)
    val alternate = doc.get[BsonString]("alternate").map(_.getValue)
    val maxVariable = doc.get[BsonString]("maxVariable").map(_.getValue)
    val backwards = doc.get[BsonBoolean]("backwards").map(_.getValue)
    build(CollationSpec(locale, caseLevel, caseFirst, strength, numericOrdering, alternate, maxVariable, backwards))
  }
}
