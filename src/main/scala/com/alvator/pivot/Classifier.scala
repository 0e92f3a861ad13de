/*
 * Stores JSON values in a trie keyed by constraint sequences; add creates nodes along the path and
 * find follows it.
 */
package com.alvator.pivot

import scala.collection.mutable.HashMap
import io.circe.Json

class Classifier {
  private val map: HashMap[Constraint, Classifier] = new HashMap()
  private var value: Json = Json.Null

  def add(t: Tuple): Unit =
    add(t.constraints, t.value)

  def add(kvs: Constraints, value: Json): Unit =
    if (kvs.isEmpty)
      this.value = value
    else
      map.getOrElseUpdate(kvs.head, new Classifier).add(kvs.tail, value)

  def find(kvs: Constraints): Option[Json] =
    // A path ending at a node never given a value yields Some(Json.Null), while an absent
    // constraint yields None.
    if (kvs.isEmpty) Some(value) else map.get(kvs.head).flatMap(_.find(kvs.tail))
}
