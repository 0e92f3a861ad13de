package com.alvator.codex

import com.alvator.codex.CodexFindOptions.{Projection, Sort}

/** Which fields of the found documents come back, in which order, and how many. */
final case class CodexFindOptions(
  projection: Option[Projection] = None,
  sort: Option[Sort] = None,
  skip: Option[Int] = None,
  limit: Option[Int] = None
)

object CodexFindOptions {
  sealed trait Sort
  final case class Ascending(fields: String*) extends Sort
  final case class Descending(fields: String*) extends Sort
  /** The first sort decides; the next ones break its ties. */
  final case class Sorts(sorts: Sort*) extends Sort

  sealed trait Projection
  /** Only these fields (and _id) come back. */
  final case class Retain(fields: String*) extends Projection
  /** All fields but these come back. */
  final case class Discard(fields: String*) extends Projection

  def sorts(sort: Sort): CodexFindOptions = CodexFindOptions(sort = Some(sort))
  def projections(projection: Projection): CodexFindOptions = CodexFindOptions(projection = Some(projection))
  def limit(n: Int): CodexFindOptions = CodexFindOptions(limit = Some(n))
}
