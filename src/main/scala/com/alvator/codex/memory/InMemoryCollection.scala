/*
 * Keeps one collection's documents and index list in memory and serves the codex reads and writes
 * over them, with filters, updates, sorts and projections worked out by InMemoryEval. Every write
 * runs inside `change`, which holds the object's lock, puts docs and indexes back if the body
 * throws, and calls persist once the outermost change has replaced either of them. Writes that add
 * or alter documents go through `store`, which checks every unique index over the whole new vector
 * before installing it. Reads take the lock only while they pick documents, and hand out clones.
 */
package com.alvator.codex.memory

import com.alvator.bson.Ordering
import com.alvator.codex.CodexDB.{DeleteResult, InsertResult, UpdateResult}
import com.alvator.codex.{CodexCollection, CodexException, CodexFilter, CodexFindOptions, CodexIndex, CodexUpdate}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonDocument, BsonObjectId, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.*

/**
 * A collection held in memory, in insertion order. Every change is handed to `persist` (InMemoryCodexDB writes the
 * collection to disk) while the collection is locked, so changes are whole and in order.
 */
class InMemoryCollection(val name: String, initialDocs: Vector[BsonDocument], initialIndexes: List[CodexIndex],
                         persist: InMemoryCollection => Unit) extends CodexCollection {
  import InMemoryEval.*

  /**
   * Reassigned as a whole Vector and not edited in place: `change` spots a write by comparing
   * references, so a write that kept the same Vector object would not be persisted.
   */
  private var docs: Vector[BsonDocument] = initialDocs
  private var indexes: List[CodexIndex] = initialIndexes

  /**
   * Gives docs and indexes as one consistent pair under the lock; the BsonDocument objects in the
   * vector are the stored ones, not copies.
   */
  def snapshot: (Vector[BsonDocument], List[CodexIndex]) = synchronized((docs, indexes))

  /**
   * Clones, so the Document handed out does not share the stored BsonDocument.
   */
  private def out(d: BsonDocument): Document = Document(d.clone())

  /**
   * How many `change` calls are open on this object; synchronized is reentrant, so nested calls
   * (upsertOneT into updateWhere, findOneAndUpdateT into updateWhere) come from the thread already
   * holding the lock.
   */
  private var depth = 0

  /** Runs a change whole: on failure the collection is as before; after the outermost one it is persisted. */
  private def change[A](fn: => A): A = synchronized {
    // References taken before the body runs; the catch restores exactly these.
    val (before, beforeIndexes) = (docs, indexes)
    depth += 1
    try {
      val a = fn
      // Only the outermost change persists, and only when docs or indexes now point to a new
      // object; an update that changed nothing keeps both references and writes nothing. If
      // persist itself throws, the catch below rolls the state back too.
      if (depth == 1 && ((docs ne before) || (indexes ne beforeIndexes))) persist(this)
      a
    } catch {
      // Each nesting level restores its own `before`, so an inner failure leaves the outer level's
      // state as it was when the inner change started.
      case ex: Throwable => docs = before; indexes = beforeIndexes; throw ex
    } finally depth -= 1
  }

  // ---- unique indexes

  private def uniqueFields: List[(String, Boolean)] = ("_id", false) :: indexes.collect {
    // `_id` is unique and non-sparse; an ascending index counts only when unique is Some(true),
    // and is sparse only when sparse is Some(true).
    case CodexIndex.Ascending(f, Some(true), sparse) => (f, sparse.contains(true))
  }

  /** The value a unique index holds for the document; None leaves the document out of a sparse index. */
  private def indexValue(d: BsonDocument, field: String, sparse: Boolean): Option[BsonValue] =
    // In a non-sparse index a missing field counts as null, so two documents that both lack the
    // field collide; in a sparse one they are left out.
    getAt(d, path(field)) match {
      case None if sparse => None
      case v              => Some(v.getOrElse(org.bson.BsonNull.VALUE))
    }

  /**
   * Sorts every indexed value and compares neighbours, so each unique field costs a sort of the
   * whole collection on every store.
   */
  private def checkUnique(all: Vector[BsonDocument]): Unit =
    uniqueFields.foreach { (field, sparse) =>
      val seen = all.flatMap(indexValue(_, field, sparse))
      // With fewer than two values no window has two elements, so nothing is thrown.
      seen.sortWith(Ordering.compare(_, _) < 0).sliding(2).foreach {
        case Seq(a, b) if Ordering.compare(a, b) == 0 =>
          throw new CodexException(
            s"E11000 duplicate key error collection: $name index: ${field}_1 dup key: { $field: ${com.alvator.bson.BsonToJson.toJsonString(a)} }")
        case _ =>
      }
    }

  /**
   * Checks before assigning, so a duplicate leaves docs untouched; callers run inside `change`,
   * which owns the lock and the persisting.
   */
  private def store(next: Vector[BsonDocument]): Unit = {
    checkUnique(next)
    docs = next
  }

  // ---- reads

  private def found(filter: CodexFilter, options: CodexFindOptions): Vector[BsonDocument] = synchronized {
    // Filter, then sort, then skip, then limit, as a query does; Scala's sort is stable, so ties
    // keep insertion order, and a limit of zero or less means no limit.
    val matching = docs.filter(matches(_, filter))
    val sorted = options.sort.fold(matching)(s => matching.sorted(using ordering(s)))
    val page = sorted.drop(options.skip.getOrElse(0))
    options.limit.filter(_ > 0).fold(page)(page.take)
  }

  def findO(filter: CodexFilter, options: CodexFindOptions): Observable[Document] =
    Observable.defer {
      // Deferred, so each subscription reads the collection as it is at that moment; projection
      // comes after paging.
      val page = found(filter, options)
      Observable.fromIterable(options.projection.fold(page)(p => page.map(project(_, p))).map(out))
    }

  def countDocumentsT(filter: CodexFilter): Task[Long] = Task(synchronized(docs.count(matches(_, filter)).toLong))

  def distinctO(field: String): Observable[BsonValue] = Observable.defer {
    // Array values add their elements: documents with tags ["a","b"] and "a" give a and b.
    val all = synchronized(docs).flatMap(d => resolve(d, path(field))).flatMap {
      case a: BsonArray => values(a)
      case v            => List(v)
    }
    // Keeps the first of each group of equal values, in the order met.
    val distinct = all.foldLeft(Vector.empty[BsonValue])((acc, v) => if (acc.exists(same(_, v))) acc else acc :+ v)
    Observable.fromIterable(distinct.map {
      // Documents and arrays are cloned, so callers cannot reach stored values through them.
      case d: BsonDocument => d.clone()
      case a: BsonArray    => a.clone()
      case v               => v
    })
  }

  // ---- writes

  private def withId(d: BsonDocument, id: => BsonValue): BsonDocument =
    // A document that has an _id comes back as the same object; otherwise a new one is built with
    // _id first. The id is by-name, so an ObjectId is made only when needed.
    if (d.containsKey("_id")) d
    else {
      val c = new BsonDocument("_id", id)
      d.entrySet.asScala.foreach(e => c.put(e.getKey, e.getValue))
      c
    }

  def insertOneT(doc: Document): Task[InsertResult] = Task {
    // Cloning first keeps later edits to the caller's document out of the stored one.
    val d = withId(doc.toBsonDocument.clone(), new BsonObjectId())
    // A duplicate _id throws from `store` and nothing is added.
    change(store(docs :+ d))
    InsertResult(Some(d.get("_id")))
  }

  def insertManyT(many: Iterable[Document]): Task[Unit] = Task {
    // The whole batch is stored in one check, so one duplicate leaves none of them in.
    val ds = many.map(d => withId(d.toBsonDocument.clone(), new BsonObjectId())).toVector
    if (ds.nonEmpty) change(store(docs ++ ds))
  }

  /**
   * Targets are the indices matching at the start; each one's update must keep its _id, or the
   * whole call fails and `change` restores docs. With many = false only the first match in
   * insertion order is changed.
   */
  private def updateWhere(filter: CodexFilter, many: Boolean)(fn: BsonDocument => BsonDocument): UpdateResult = change {
    val targets = docs.indices.filter(i => matches(docs(i), filter))
    val chosen = if (many) targets else targets.take(1)
    val next = chosen.foldLeft(docs) { (acc, i) =>
      val changed = fn(acc(i))
      if (!same(changed.get("_id"), acc(i).get("_id")))
        throw new CodexException("Performing an update on the path '_id' would modify the immutable field '_id'")
      acc.updated(i, changed)
    }
    // Counted by value equality: a $set to the value already held gives matched 1, modified 0, no
    // store and no persist.
    val modified = chosen.count(i => next(i) != docs(i))
    if (modified > 0) store(next)
    UpdateResult(chosen.size.toLong, modified.toLong)
  }

  def updateOneT(filter: CodexFilter, u: CodexUpdate): Task[UpdateResult] =
    // The placeholder makes this a function, so the clock is read for each document the update is
    // applied to.
    Task(updateWhere(filter, many = false)(update(_, u, System.currentTimeMillis)))

  def updateManyT(filter: CodexFilter, u: CodexUpdate): Task[UpdateResult] =
    Task(updateWhere(filter, many = true)(update(_, u, System.currentTimeMillis)))

  /**
   * Any _id in the replacement is dropped and the old one put back first, so a replace cannot
   * change _id.
   */
  private def replacement(old: BsonDocument, doc: Document): BsonDocument = {
    val fresh = doc.toBsonDocument.clone()
    fresh.remove("_id")
    withId(fresh, old.get("_id"))
  }

  def replaceOneT(filter: CodexFilter, doc: Document): Task[UpdateResult] =
    Task(updateWhere(filter, many = false)(replacement(_, doc)))

  def upsertOneT(filter: CodexFilter, doc: Document): Task[UpdateResult] = Task {
    // One change covers the match test and the insert, so nothing runs in between and persist
    // happens once.
    change {
      val replaced = updateWhere(filter, many = false)(replacement(_, doc))
      if (replaced.matchedCount > 0) replaced
      else {
        // An _id already in doc is kept; otherwise it comes from an Eq on _id in the filter, else
        // a new ObjectId. Eq(_id, 7) with doc {x:1} inserts {_id:7, x:1}.
        val d = withId(doc.toBsonDocument.clone(), idOf(filter).getOrElse(new BsonObjectId()))
        store(docs :+ d)
        UpdateResult(0, 0, Some(d.get("_id")))
      }
    }
  }

  private def deleteWhere(filter: CodexFilter, many: Boolean): DeleteResult = change {
    val targets = docs.indices.filter(i => matches(docs(i), filter))
    val gone = (if (many) targets else targets.take(1)).toSet
    // Deleting cannot create a duplicate, so docs is set directly without `store`; with nothing to
    // delete the reference stays and nothing is persisted.
    if (gone.nonEmpty) docs = docs.indices.filterNot(gone).map(docs).toVector
    DeleteResult(gone.size.toLong)
  }

  def deleteOneT(filter: CodexFilter): Task[DeleteResult] = Task(deleteWhere(filter, many = false))

  def deleteManyT(filter: CodexFilter): Task[DeleteResult] = Task(deleteWhere(filter, many = true))

  def findOneAndUpdateT(filter: CodexFilter, u: CodexUpdate, sort: CodexFindOptions.Sort): Task[Option[Document]] =
    Task {
      change {
        // The first document in sort order is updated by its _id, and the stored pre-update
        // document is returned; `update` builds a new document, so `old` is not changed by it.
        found(filter, CodexFindOptions(sort = Some(sort), limit = Some(1))).headOption.map { old =>
          updateWhere(CodexFilter.Eq("_id", old.get("_id")), many = false)(update(_, u, System.currentTimeMillis))
          out(old)
        }
      }
    }

  def createIndexT(index: CodexIndex): Task[Unit] = Task {
    change {
      // Index equality is case-class equality, so the same field with other options is added as
      // another index.
      if (!indexes.contains(index)) {
        val before = indexes
        indexes = indexes :+ index
        // A unique index over documents that already hold duplicates is taken out again and the
        // CodexException passed on.
        try checkUnique(docs) catch { case ex: CodexException => indexes = before; throw ex }
      }
    }
  }

  /** Removes the documents whose ExpireAt field holds a date that has passed; gives how many went. */
  def expire(now: Long): Int = change {
    val fields = indexes.collect { case CodexIndex.ExpireAt(f) => f }
    // Candidates include array elements, so an array holding one past date removes the document;
    // values that are not dates never expire. With now = 1000, a date of 1000 goes.
    def expired(d: BsonDocument) = fields.exists(f => candidates(d, f).exists(v => v.isDateTime && v.asDateTime.getValue <= now))
    val kept = docs.filterNot(expired)
    val count = docs.size - kept.size
    // Reassigned only when something went, so `change` persists only then.
    if (count > 0) docs = kept
    count
  }
}
