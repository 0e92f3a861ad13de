/*
 * Inserts records built from info.json ahead of the first record of each run of consecutive
 * records that share a group value, and logs each new value. A shared variable holds the group
 * value of the current run.
 */
package ambience.etl
package sequence

import monix.reactive.Observable
import ambience.etl.Builder.Context
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import org.bson.BsonValue
import com.alvator.arch.LogMessage

object InsertBeforeGroup extends GroupInserter with LoggingHelper2 {
  import GroupInserter.{buildBson, extract, Info}

  val stepType: ETLStepType = ETLStepType("sequence.InsertBeforeGroup")

  override def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if (info.group.isEmpty)
      from
    else {
      var current: Option[BsonValue] = None
      from.flatMap { doc =>
        extract(info.group, doc) match {
          case Some(test) =>
            // The inserts are built from the incoming record itself, and after the log task has
            // finished they are emitted ahead of it.
            if (!current.contains(test)) {
              current = Some(test)
              for {
                _   <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Insert ${BsonUtils.asString(test)}")))
                ret <- Observable.fromIterable(buildBson(info.json, doc) ::: List(doc))
              } yield ret
            } else
              Observable.now(doc)
          case None =>
            // A later record with the previous value counts as a new run and gets inserts again.
            current = None;
            Observable.now(doc)
        }
      }
    }

}
