/*
 * Inserts records built from info.json after the last record of each run of consecutive records
 * that share a group value. It keeps the group value of the current run and the run's latest
 * record in two variables captured by the stream. A record with a new value, or with no value,
 * first releases the inserts for the run it ends. The appended tail adds the inserts for the final
 * run.
 */
package ambience.etl
package sequence

import monix.reactive.Observable
import ambience.etl.Builder.Context
import com.alvator.arch.LoggingHelper2
import org.bson.BsonValue

object InsertAfterGroup extends GroupInserter with LoggingHelper2 {
  import GroupInserter.{buildBson, extract, Info}

  val stepType: ETLStepType = ETLStepType("sequence.InsertAfterGroup")

  override def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With no group fields there are no runs, so records pass through unchanged.
    if (info.group.isEmpty)
      from
    else {
      // The latest record of the current run, from which buildBson builds the inserts that follow
      // the run.
      var lastDoc: Option[ETLRecord] = None
      var current: Option[BsonValue] = None
      from
        .flatMap { doc =>
          extract(info.group, doc) match {
            case Some(test) =>
              // The match is false while current is None, so the first keyed record starts a run
              // without any inserts. For a1(A), a2(A), b1(B), the inserts from a2 are emitted just
              // before b1.
              if (!current.contains(test)) {
                current = Some(test)
                lastDoc match {
                  case Some(prev) =>
                    lastDoc = Some(doc)
                    val list = buildBson(info.json, prev)
                    Observable.fromIterable(list ::: List(doc))
                  case None =>
                    lastDoc = Some(doc)
                    Observable.now(doc)
                }
              } else {
                lastDoc = Some(doc)
                Observable.now(doc)
              }
            // A record with no group value closes the run, and clearing current means a later
            // record with the same value starts a new run.
            case None =>
              lastDoc match {
                case Some(prev) =>
                  lastDoc = None
                  current = None
                  val list = buildBson(info.json, prev)
                  Observable.fromIterable(list ::: List(doc))
                case None =>
                  lastDoc = None
                  current = None
                  Observable.now(doc)
              }
          }
        }
        .++ {
          log.info(s"appendAll lastDoc = $lastDoc")
          Observable.fromIterable(lastDoc match {
            case Some(prev) => buildBson(info.json, prev)
            case None       => List.empty[ETLRecord]
          })
        }
    }
}
