package com.alvator.codex

import org.bson.{BsonDocument, BsonValue}

/** Which documents an operation applies to; field names may be dotted paths ("request.jobType"). */
sealed trait CodexFilter

object CodexFilter {
  final case class Eq(field: String, value: BsonValue) extends CodexFilter
  final case class Ne(field: String, value: BsonValue) extends CodexFilter
  final case class Gt(field: String, value: BsonValue) extends CodexFilter
  final case class Gte(field: String, value: BsonValue) extends CodexFilter
  final case class Lt(field: String, value: BsonValue) extends CodexFilter
  final case class Lte(field: String, value: BsonValue) extends CodexFilter
  final case class In(field: String, values: Iterable[BsonValue]) extends CodexFilter
  final case class Exists(field: String) extends CodexFilter
  final case class NotExists(field: String) extends CodexFilter
  /** The field is a string in which the pattern is found. */
  final case class Regex(field: String, pattern: String) extends CodexFilter
  final case class Not(filter: CodexFilter) extends CodexFilter
  case object All extends CodexFilter

  /** Every filter holds; none given matches all. */
  final case class And(filters: CodexFilter*) extends CodexFilter
  object And { def apply(filters: Iterable[CodexFilter]): And = new And(filters.toSeq*) }

  /** One filter holds at least; none given matches nothing. */
  final case class Or(filters: CodexFilter*) extends CodexFilter
  object Or { def apply(filters: Iterable[CodexFilter]): Or = new Or(filters.toSeq*) }

  /** Building values for filters. */
  object CodexBsonValue {
    def doc(fields: (String, BsonValue)*): BsonDocument = {
      val d = new BsonDocument
      fields.foreach((k, v) => d.put(k, v))
      d
    }
  }
}
