/*
 * Serves codex collections from the program's MongoDB: each name opens that collection in the main
 * database, wrapped in RichMongoCollection. Each codex operation converts its filter, update, sort
 * or projection with MongoDBCodex, forwards it, and maps the driver's result into the codex result
 * types. The admin variant opens the same collections as the plain one.
 */
package com.alvator.codex.mongodb

import com.alvator.codex.CodexDB.{DeleteResult, InsertResult, UpdateResult}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexFindOptions, CodexIndex, CodexUpdate}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import com.mongodb.client.result.UpdateResult as MongoUpdateResult
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDocument, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{FindOneAndUpdateOptions, ReplaceOptions}

/** The CodexDB on the program's MongoDB: each codex collection is the collection of that name in its main database. */
class MongoDBCodexDB(val mongoDB: MongoDB) extends CodexDB {
  def getCodexCollection(name: String): Task[CodexCollection] =
    // Built inside the Task, so nothing happens until the Task runs.
    Task(new MongoDBCodexCollection(RichMongoCollection(mongoDB.database.getCollection(name))))

  def getAdminCodexCollection(name: String): Task[CodexCollection] = getCodexCollection(name)
}

class MongoDBCodexCollection(val rich: RichMongoCollection) extends CodexCollection {
  import MongoDBCodex.*

  private def toFindOptions(o: CodexFindOptions): FindOptions =
    // Projection and sort are translated; skip and limit pass through unchanged.
    FindOptions(o.projection.map(projection), o.sort.map(sort), o.skip, o.limit)

  private def result(r: MongoUpdateResult): UpdateResult =
    // The upserted id is null unless a document was inserted, which Option turns into None.
    UpdateResult(r.getMatchedCount, r.getModifiedCount, Option(r.getUpsertedId))

  def findO(f: CodexFilter, options: CodexFindOptions): Observable[Document] = rich.findO(filter(f), toFindOptions(options))

  def insertOneT(doc: Document): Task[InsertResult] = rich.insertOneT(doc).map(r => InsertResult(Option(r.getInsertedId)))

  def insertManyT(docs: Iterable[Document]): Task[Unit] =
    // The driver's insertMany refuses an empty list, so an empty batch is a no-op, as it is in
    // memory.
    if (docs.isEmpty) Task.unit else rich.insertManyT(docs.toSeq).void

  def updateOneT(f: CodexFilter, u: CodexUpdate): Task[UpdateResult] = rich.updateOneT(filter(f), update(u)).map(result)

  def updateManyT(f: CodexFilter, u: CodexUpdate): Task[UpdateResult] = rich.updateManyT(filter(f), update(u)).map(result)

  def replaceOneT(f: CodexFilter, doc: Document): Task[UpdateResult] = rich.replaceOneT(filter(f), doc).map(result)

  def upsertOneT(f: CodexFilter, doc: Document): Task[UpdateResult] =
    // Replaces the first match, or inserts doc when none matches; the server takes the new _id
    // from doc or from an equality on _id in the filter.
    RichMongoCollection.single(rich.cltn.replaceOne(filter(f), doc, ReplaceOptions().upsert(true))).map(result)

  def deleteOneT(f: CodexFilter): Task[DeleteResult] = rich.deleteOneT(filter(f)).map(r => DeleteResult(r.getDeletedCount))

  def deleteManyT(f: CodexFilter): Task[DeleteResult] = rich.deleteManyT(filter(f)).map(r => DeleteResult(r.getDeletedCount))

  def findOneAndUpdateT(f: CodexFilter, u: CodexUpdate, s: CodexFindOptions.Sort): Task[Option[Document]] =
    // The driver returns the document as it was before the update by default, as the in-memory
    // version does.
    rich.findOneAndUpdateT(filter(f), update(u), FindOneAndUpdateOptions().sort(sort(s)))

  def countDocumentsT(f: CodexFilter): Task[Long] = rich.countDocumentsT(filter(f))

  def createIndexT(i: CodexIndex): Task[Unit] = {
    val (keys, options) = index(i)
    rich.createIndexT(keys, options)
  }

  def distinctO(field: String): Observable[BsonValue] = rich.distinctO(field)
}
