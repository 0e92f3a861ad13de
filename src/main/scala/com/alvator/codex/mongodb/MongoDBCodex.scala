/*
 * Turns each codex filter, update, sort, projection and index into the driver's Bson builders, one
 * case per variant, for MongoDBCodexCollection to send to the server. Compound variants such as
 * Not, And, Or, Combine and Sorts recurse through the same function. Index translation also
 * returns the IndexOptions to create it with.
 */
package com.alvator.codex.mongodb

import com.alvator.codex.{CodexFilter as CF, CodexFindOptions as CFO, CodexIndex as CI, CodexUpdate as CU}
import org.bson.BsonDocument
import org.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, IndexOptions, Indexes, Projections, PushOptions, Sorts, Updates}

import java.util.concurrent.TimeUnit

/** The codex filters, updates, sorts, projections and indexes as mongo Bson. */
object MongoDBCodex {

  def filter(f: CF): Bson = f match {
    case CF.Eq(k, v)        => Filters.eq(k, v)
    case CF.Ne(k, v)        => Filters.ne(k, v)
    case CF.Gt(k, v)        => Filters.gt(k, v)
    case CF.Gte(k, v)       => Filters.gte(k, v)
    case CF.Lt(k, v)        => Filters.lt(k, v)
    case CF.Lte(k, v)       => Filters.lte(k, v)
    case CF.In(k, vs)       => Filters.in(k, vs.toSeq*)
    case CF.Exists(k)       => Filters.exists(k, true)
    case CF.NotExists(k)    => Filters.exists(k, false)
    case CF.Regex(k, p)     => Filters.regex(k, p)
    // $nor of one clause matches where x does not, and unlike $not it takes any filter, compound
    // ones included.
    case CF.Not(x)          => Filters.nor(filter(x))
    // An empty document matches every document; the server rejects an empty $and array, so And()
    // becomes the same.
    case CF.All             => new BsonDocument()
    case CF.And(fs*)        => if (fs.isEmpty) new BsonDocument() else Filters.and(fs.map(filter)*)
    // $or needs at least one clause; no clause matches nothing, and every document has an _id
    case CF.Or(fs*)         => if (fs.isEmpty) Filters.exists("_id", false) else Filters.or(fs.map(filter)*)
  }

  def update(u: CU): Bson = u match {
    case CU.Set(k, v)              => Updates.set(k, v)
    case CU.Unset(k)               => Updates.unset(k)
    // $currentDate takes the server's clock, where InMemoryEval uses the time passed to it.
    case CU.CurrentTimestamp(k)    => Updates.currentDate(k)
    case CU.Push(k, v)             => Updates.push(k, v)
    case CU.PushEach(k, opts, vs*) =>
      val po = new PushOptions()
      // Only options that are set are passed; position becomes $position and max becomes $slice.
      opts.position.foreach(p => po.position(p))
      opts.max.foreach(m => po.slice(m))
      Updates.pushEach(k, po, vs*)
    case CU.Pull(k, v)             => Updates.pull(k, v)
    case CU.AddToSet(k, v)         => Updates.addToSet(k, v)
    case CU.AddEachToSet(k, vs*)   => Updates.addEachToSet(k, vs*)
    case CU.Rename(from, to)       => Updates.rename(from, to)
    case CU.Combine(us*)           => Updates.combine(us.map(update)*)
  }

  def sort(s: CFO.Sort): Bson = s match {
    case CFO.Ascending(fs*)  => Sorts.ascending(fs*)
    case CFO.Descending(fs*) => Sorts.descending(fs*)
    case CFO.Sorts(ss*)      => Sorts.orderBy(ss.map(sort)*)
  }

  def projection(p: CFO.Projection): Bson = p match {
    case CFO.Retain(fs*)  => Projections.include(fs*)
    case CFO.Discard(fs*) => Projections.exclude(fs*)
  }

  def index(i: CI): (Bson, IndexOptions) = i match {
    case CI.Ascending(k, unique, sparse) =>
      val opts = new IndexOptions()
      // Options left None keep the driver's defaults.
      unique.foreach(u => opts.unique(u))
      sparse.foreach(s => opts.sparse(s))
      (Indexes.ascending(k), opts)
    case CI.ExpireAt(k) =>
      (Indexes.ascending(k), new IndexOptions().expireAfter(0L, TimeUnit.SECONDS))
  }
}
