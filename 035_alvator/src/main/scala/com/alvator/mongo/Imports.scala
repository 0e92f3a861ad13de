package com.alvator.mongo

import org.mongodb.scala.bson.BsonString

import scala.language.implicitConversions

/** The BSON value types under one import, with strings taken as BSON strings where one is wanted. */
object Imports extends com.alvator.bson.BsonImports {
  implicit def stringOps(s: String): BsonString = BsonString(s)
}
