package ambience.etl.config

import ambience.bson.BsonETL
import ambience.etl.{Builder, ETLRecord, ETLStepType}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object WriteState extends StateStep {
  val stepType = ETLStepType("config.WriteState")

  // Each record holding the field stores it, so the last such record's value is kept; records pass on unchanged.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      BsonETL.get(doc, info.field).fold(Task.now(doc)) { v =>
        stateCltnT.flatMap(_.upsertOneT(filter(cxt, info), ETLRecord(
          "chainSetId" -> BsonString(cxt.position.chainSetId), "key" -> BsonString(info.key), "value" -> v))).as(doc)
      }
    }
}
