package ambience.etl.config

import ambience.bson.BsonETL
import ambience.etl.{Builder, ETLRecord, ETLStepType}
import monix.reactive.Observable

object ReadState extends StateStep {
  val stepType = ETLStepType("config.ReadState")

  // Read once, when the stream starts; with nothing stored the records pass on unchanged.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.fromTask(stateCltnT.flatMap(_.findOneO(filter(cxt, info)).headOptionL)).flatMap { state =>
      state.flatMap(_.get("value")).fold(from)(v => from.map(BsonETL.put(_, info.field, v)))
    }
}
