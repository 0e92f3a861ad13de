package com.alvator.codex

import monix.eval.Task
import org.bson.BsonValue

/** The program's document store: named collections of BSON documents, on MongoDB or in memory. */
trait CodexDB {
  def getCodexCollection(name: String): Task[CodexCollection]

  /** The collections of users, roles and privileges; the same store as getCodexCollection. */
  def getAdminCodexCollection(name: String): Task[CodexCollection]
}

object CodexDB {
  final case class UpdateResult(matchedCount: Long, modifiedCount: Long, upsertedId: Option[BsonValue] = None) {
    def getMatchedCount: Long = matchedCount
    def getModifiedCount: Long = modifiedCount
  }

  final case class InsertResult(insertedId: Option[BsonValue]) {
    def getInsertedId: Option[BsonValue] = insertedId
  }

  final case class DeleteResult(deletedCount: Long) {
    def getDeletedCount: Long = deletedCount
  }
}
