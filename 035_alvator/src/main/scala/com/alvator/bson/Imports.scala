package com.alvator.bson

/** The mongo-scala BSON value types under one import. */
trait BsonImports {
  type BsonValue = org.mongodb.scala.bson.BsonValue
  type BsonArray = org.mongodb.scala.bson.BsonArray
  val BsonArray = org.mongodb.scala.bson.BsonArray
  type BsonBoolean = org.mongodb.scala.bson.BsonBoolean
  val BsonBoolean = org.mongodb.scala.bson.BsonBoolean
  type BsonDateTime = org.mongodb.scala.bson.BsonDateTime
  val BsonDateTime = org.mongodb.scala.bson.BsonDateTime
  type BsonDocument = org.mongodb.scala.bson.BsonDocument
  val BsonDocument = org.mongodb.scala.bson.BsonDocument
  type BsonDouble = org.mongodb.scala.bson.BsonDouble
  val BsonDouble = org.mongodb.scala.bson.BsonDouble
  type BsonInt32 = org.mongodb.scala.bson.BsonInt32
  val BsonInt32 = org.mongodb.scala.bson.BsonInt32
  type BsonInt64 = org.mongodb.scala.bson.BsonInt64
  val BsonInt64 = org.mongodb.scala.bson.BsonInt64
  type BsonNull = org.mongodb.scala.bson.BsonNull
  val BsonNull = org.mongodb.scala.bson.BsonNull
  type BsonObjectId = org.mongodb.scala.bson.BsonObjectId
  val BsonObjectId = org.mongodb.scala.bson.BsonObjectId
  type BsonString = org.mongodb.scala.bson.BsonString
  val BsonString = org.mongodb.scala.bson.BsonString
  type Document = org.mongodb.scala.bson.collection.immutable.Document
  val Document = org.mongodb.scala.bson.collection.immutable.Document
}

object Imports extends BsonImports
