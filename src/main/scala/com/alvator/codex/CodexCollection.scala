package com.alvator.codex

import com.alvator.codex.CodexDB.{DeleteResult, InsertResult, UpdateResult}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

import scala.annotation.targetName

/** A named collection of documents in a CodexDB; the operations follow MongoDB's. */
trait CodexCollection {

  def findO(filter: CodexFilter, options: CodexFindOptions): Observable[Document]

  @targetName("findWithOptions")
  def findO(filter: CodexFilter)(implicit options: CodexFindOptions = CodexFindOptions()): Observable[Document] =
    findO(filter, options)

  def findO(options: CodexFindOptions): Observable[Document] = findO(CodexFilter.All, options)

  def findO(): Observable[Document] = findO(CodexFilter.All, CodexFindOptions())

  /** The first document found, if any. T is always Document: it lets callers write findOneO[Document]. */
  def findOneO[T >: Document <: Document](filter: CodexFilter): Observable[T] =
    findO(filter, CodexFindOptions(limit = Some(1)))

  /** Fails with a duplicate key error when the _id, or a unique index's value, is taken. */
  def insertOneT(doc: Document): Task[InsertResult]

  def insertManyT(docs: Iterable[Document]): Task[Unit]

  def updateOneT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult]

  def updateManyT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult]

  /** Replaces the first match, which keeps its _id. */
  def replaceOneT(filter: CodexFilter, doc: Document): Task[UpdateResult]

  /** replaceOneT, or with no match an insert of doc (taking its _id from an Eq on _id in the filter if it has none). */
  def upsertOneT(filter: CodexFilter, doc: Document): Task[UpdateResult]

  def deleteOneT(filter: CodexFilter): Task[DeleteResult]

  def deleteManyT(filter: CodexFilter): Task[DeleteResult]

  /** Updates the first match in sort order, at once, and gives it as it was before the update. */
  def findOneAndUpdateT(filter: CodexFilter, update: CodexUpdate,
                        sort: CodexFindOptions.Sort = CodexFindOptions.Sorts()): Task[Option[Document]]

  def countDocumentsT(filter: CodexFilter = CodexFilter.All): Task[Long]

  def createIndexT(index: CodexIndex): Task[Unit]

  /** The different values of the field (array elements counted one by one). */
  def distinctO(field: String): Observable[BsonValue]
}
