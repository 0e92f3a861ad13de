/*
 * The driver's BSON value types and their companions are gathered under one import, so callers can
 * write BsonString rather than the full driver path. Each type alias is paired with a val for its
 * companion, so the constructors come along too. The implicit stringOps lets a plain String stand
 * where a BsonString is expected.
 */
package com.alvator.mongo

import scala.language.implicitConversions

/** The BSON value types under one import, with strings taken as BSON strings where one is wanted. */
object Imports {
  /**
   * BsonValue comes as a type only, with no companion val.
   */
  type BsonValue = org.mongodb.scala.bson.BsonValue
  type BsonArray = org.mongodb.scala.bson.BsonArray
  val BsonArray = org.mongodb.scala.bson.BsonArray
  type BsonBoolean = org.mongodb.scala.bson.BsonBoolean
  val BsonBoolean = org.mongodb.scala.bson.BsonBoolean
  type BsonDateTime = org.mongodb.scala.bson.BsonDateTime
  val BsonDateTime = org.mongodb.scala.bson.BsonDateTime
  type BsonDocument = org.mongodb.scala.bson.BsonDocument
  val BsonDocument = org.mongodb.scala.bson.BsonDocument
  type BsonInt32 = org.mongodb.scala.bson.BsonInt32
  val BsonInt32 = org.mongodb.scala.bson.BsonInt32
  type BsonInt64 = org.mongodb.scala.bson.BsonInt64
  val BsonInt64 = org.mongodb.scala.bson.BsonInt64
  type BsonObjectId = org.mongodb.scala.bson.BsonObjectId
  val BsonObjectId = org.mongodb.scala.bson.BsonObjectId
  type BsonString = org.mongodb.scala.bson.BsonString
  val BsonString = org.mongodb.scala.bson.BsonString

  /**
   * Only applies where a String fails to fit the expected type.
   */
  implicit def stringOps(s: String): BsonString = BsonString(s)
}
