/*
 * Streams the distinct string values of one field from a dataset queried on behalf of the given
 * user. The aggregation keeps only that field, each result's value is converted to a string, and
 * repeated values are filtered out.
 */
package ambience.docxengine

import ambience.api.Datasets.{Name, Parameters}
import ambience.api.{Datasets => DSApi}
import ambience.module.UserDB.User
import com.alvator.arch.param.LookupInfo
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexAggregation._
import com.alvator.mongodb.BsonUtils
import io.circe.syntax._
import monix.reactive.Observable

import scala.collection.mutable

class SimpleFormSource(user: User) extends FormSource with LoggingHelper2 {

  override def lookup(lookup: LookupInfo): Observable[String] = {
    log.info(s"FormSource lookup: $lookup")
    val datasets = Elixir.get[DSApi]
    val steps = List(Retain(Retrieve(lookup.field, None)))
    // A result without the field yields an empty Option, so it adds nothing to the stream.
    distinct(
      datasets.buildCodexAggregate(user, Name(lookup.ds), Parameters(lookup.params.asJson), steps).flatMap(
        d => Observable.fromIterable(d.get(lookup.field).map(BsonUtils.asString))))
  }

  // Emits each value only the first time it is seen
  def distinct(in: Observable[String]): Observable[String] = {
    // Created once per call, so every subscription to the returned stream shares it.
    val seen = new mutable.HashSet[String]()
    in.flatMap { s =>
      if (seen.contains(s)) Observable.empty else {
        seen.add(s)
        Observable.now(s)
      }
    }
  }
}
