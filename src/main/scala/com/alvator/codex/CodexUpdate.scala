package com.alvator.codex

import org.bson.BsonValue

/** Changes to a document; field names may be dotted paths ("status.inProgress"). */
sealed trait CodexUpdate

object CodexUpdate {
  final case class Set(field: String, value: BsonValue) extends CodexUpdate
  final case class Unset(field: String) extends CodexUpdate
  /** Sets the field to the current time (a BsonDateTime). */
  final case class CurrentTimestamp(field: String) extends CodexUpdate
  /** Appends to the array field, which is made if missing. */
  final case class Push(field: String, value: BsonValue) extends CodexUpdate
  final case class PushEach(field: String, options: PushOptions, values: BsonValue*) extends CodexUpdate
  /** Removes every element equal to the value from the array field. */
  final case class Pull(field: String, value: BsonValue) extends CodexUpdate
  final case class AddToSet(field: String, value: BsonValue) extends CodexUpdate
  final case class AddEachToSet(field: String, values: BsonValue*) extends CodexUpdate
  final case class Rename(from: String, to: String) extends CodexUpdate

  final case class Combine(updates: CodexUpdate*) extends CodexUpdate
  object Combine { def apply(updates: Iterable[CodexUpdate]): Combine = new Combine(updates.toSeq*) }

  /**
   * Where PushEach puts its values (at the end when None; 0 is the front), and how many elements the array keeps
   * afterwards, counted from the front.
   */
  final case class PushOptions(position: Option[Int] = None, max: Option[Int] = None)
}
