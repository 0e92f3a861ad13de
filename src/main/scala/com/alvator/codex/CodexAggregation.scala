/*
 * Models an aggregation pipeline as immutable data. A pipeline is a sequence of Step values, and
 * each step carries its settings as field names, Filter trees, Operation values or References.
 * None of these types runs anything, so a pipeline can be built, compared and passed around before
 * it is translated.
 */
package com.alvator.codex

import io.circe.Json

/** Steps of an aggregation pipeline, with JSON values; ambience.codex.MongoDBAggregation turns them into MongoDB stages. */
object CodexAggregation {

  sealed trait Step

  /**
   * Field names are given as varargs, so Discard("a", "b") lists two fields.
   */
  final case class Discard(fields: String*) extends Step
  /**
   * Each Retrieve may rename its field through `as`.
   */
  final case class Retain(fields: Retrieve*) extends Step
  final case class Match(filter: Filter) extends Step
  /**
   * keys are the grouping fields, and each OpDefinition names an output field computed by its
   * Operation.
   */
  final case class Group(keys: List[Retrieve], values: List[OpDefinition]) extends Step
  final case class AddFields(values: List[AddDefinition]) extends Step
  final case class Skip(n: Long) extends Step
  final case class Limit(n: Long) extends Step
  final case class Count(asName: String) extends Step
  final case class Concat(fields: List[String], separator: String, asName: String) extends Step
  final case class CastToString(field: String, asName: String) extends Step

  /**
   * Sorts nests other sorts, so a mixed ascending and descending order is one Sorts of several
   * parts.
   */
  sealed trait Sort extends Step
  final case class Ascending(fields: String*) extends Sort
  final case class Descending(fields: String*) extends Sort
  final case class Sorts(sorts: Seq[Sort]) extends Sort

  /** A field, optionally renamed. */
  final case class Retrieve(name: String, as: Option[String])
  final case class OpDefinition(name: String, op: Operation)
  final case class AddDefinition(name: String, ref: Reference)

  /**
   * A value for AddFields or Push/Pull: a literal JSON Constant, a Parameter looked up by key, or
   * a Field of the document.
   */
  sealed trait Reference
  final case class Constant(value: Json) extends Reference
  final case class Parameter(key: String) extends Reference
  final case class Field(field: String) extends Reference

  /**
   * Filters form a tree: And, Or and Not hold other filters, and every other case tests one key.
   */
  sealed trait Filter

  object Filter {
    final case class And(filters: Seq[Filter]) extends Filter
    final case class Or(filters: Seq[Filter]) extends Filter
    case object All extends Filter
    /**
     * Inside Filter, and likewise inside Operation, the name None means this case object, not
     * scala.None. Code in these scopes must write scala.None for an empty Option.
     */
    case object None extends Filter
    final case class Not(filter: Filter) extends Filter
    final case class Eq(key: String, value: Json) extends Filter
    final case class Ne(key: String, value: Json) extends Filter
    final case class Gt(key: String, value: Json) extends Filter
    final case class Gte(key: String, value: Json) extends Filter
    final case class Lt(key: String, value: Json) extends Filter
    final case class Lte(key: String, value: Json) extends Filter
    final case class Exists(key: String) extends Filter
    final case class NotExists(key: String) extends Filter
    /**
     * The ignoreCase flag is carried per filter. StartsWith, EndsWith and Contains take plain
     * text, while Regex takes a pattern.
     */
    final case class StartsWith(key: String, prefix: String, ignoreCase: Boolean) extends Filter
    final case class EndsWith(key: String, suffix: String, ignoreCase: Boolean) extends Filter
    final case class Contains(key: String, part: String, ignoreCase: Boolean) extends Filter
    final case class Regex(key: String, pattern: String) extends Filter
    /**
     * values is a Set, so duplicate JSON values collapse to one.
     */
    final case class In(key: String, values: Set[Json]) extends Filter
    final case class Nin(key: String, values: Set[Json]) extends Filter
  }

  sealed trait Operation

  /**
   * What a Group computes for each output field. Sum, Average, Min and Max name a field, while
   * Push and Pull take a Reference.
   */
  object Operation {
    case object None extends Operation
    case object Count extends Operation
    final case class Sum(field: String) extends Operation
    final case class Average(field: String) extends Operation
    final case class Min(field: String) extends Operation
    final case class Max(field: String) extends Operation
    final case class Push(ref: Reference) extends Operation
    final case class Pull(ref: Reference) extends Operation
  }
}
