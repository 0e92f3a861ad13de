package com.alvator.codex

/** An index on a collection. */
sealed trait CodexIndex

object CodexIndex {
  /**
   * unique: no two documents hold the same value in the field; sparse: documents without the field are left out of
   * the index (so any number may lack it).
   */
  final case class Ascending(field: String, unique: Option[Boolean] = None, sparse: Option[Boolean] = None) extends CodexIndex

  /** Time to live: a document is removed once the date it holds in the field has passed. */
  final case class ExpireAt(field: String) extends CodexIndex
}
