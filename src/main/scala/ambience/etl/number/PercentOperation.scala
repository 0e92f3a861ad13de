/*
 * Turns a stream of records into records carrying a per-group percentage. The incoming records are
 * first written to a temporary Mongo collection. An aggregation then groups them by the group
 * field and writes one result per group to a second collection. That result is copied back onto
 * each matching record as "elx-result-sum". Finally the records are read back, the subclass
 * derives the percentage, and the helper field is removed. Both temporary collections are dropped
 * when the output stream ends.
 */
package ambience.etl.number

import ambience.etl.Builder.Context
import ambience.etl.number.RetainOperation.Info
import ambience.etl.{ETLRecord, Util}
import com.alvator.arch.LogMessage
import com.alvator.mongodb.RichMongoCollection
import com.mongodb.MongoException
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonNull, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}

abstract class PercentOperation extends RetainOperation {
  val chunkSize = 25000

  def accumulator: String = "$sum"
  /**
   * The sum or the value is BsonNull when the record lacks that field.
   */
  def calculatePercentage(sum: BsonValue, value: BsonValue): BsonValue

  override def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]):
  Observable[ETLRecord] = {
    try {
      val colName = collectionName
      val col = new RichMongoCollection(RetainOperation.tempDB.getCollection(colName))
      val aggName = aggCollectionName(colName)
      val aggCollection = new RichMongoCollection(RetainOperation.tempDB.getCollection(aggName))

      // Each stage is chained on the previous one's emissions, so aggregation only starts after
      // insertion emits and reading starts after the updates finish.
      val output = for {
        _ <- insertToCol(col, from, info)
        _ <- buildAggregations(cxt, col, info, colName, aggName)
        x <- fixValues(col, info)
      } yield(x)

      // Both temporary collections are dropped once the output stream completes, fails or is cancelled.
      output.guarantee(
        for {
          _ <- col.dropT()
          _ <- aggCollection.dropT()
        } yield())

    } catch {
      // Mongo errors thrown while setting up the stream are converted, logged and returned as a
      // failed stream instead of propagating as an exception.
      case e : MongoException =>
        val ex = handleMongoDBException(e)
        Observable.fromTask(cxt.logT(LogMessage.ErrorEx(s"$ex", ex)))
          .flatMap(_ => Observable.raiseError(ex))
      case ex : Exception =>
        Observable.fromTask(cxt.logT(LogMessage.ErrorEx(s"$ex", ex)))
          .flatMap(_ => Observable.raiseError(ex))
    }
  }

  def buildAggregations(cxt: Context,
                        col: RichMongoCollection,
                        info: Info,
                        colName: String,
                        aggName: String): Observable[Unit] = {
    val result: Observable[Unit] = for {
      _ <- Observable.fromTask(col.aggregateO(buildGroupStep(info, aggCollectionName(colName)))
        .toListL)
      _ <- updatePercentValue(info, col, aggName)
    } yield ()

    result
      .onErrorHandleWith {
        case e : MongoException =>
          val ex = handleMongoDBException(e)
          Observable.fromTask(cxt.logT(LogMessage.ErrorEx(s"$ex", ex)))
            .flatMap(_ => Observable.raiseError(ex))
        // Errors other than Mongo ones are rethrown without being logged here.
        case ex => throw ex
      }
  }

  def fixValues(col: RichMongoCollection, info: Info): Observable[ETLRecord] = {
    // Without a usable output name, the percentage overwrites the original field.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    col
      .findO()
      .map(doc => {
        val sum = doc.get("elx-result-sum").getOrElse(BsonNull())
        val value = doc.get(info.field).getOrElse(BsonNull())
        // The helper sum field is stripped so it never reaches downstream records.
        fixId(doc.filter(p => p._1 != "elx-result-sum")
          .updated(outField, calculatePercentage(sum, value)))
      })
  }

  override def buildGroupStep(info: Info,
                              aggCollectionName: String): Seq[ETLRecord] = {
    // Null values are excluded before grouping. A group whose values are all null gets no result,
    // so its records reach fixValues with a BsonNull sum.
    val m = ETLRecord("$match" -> ETLRecord(info.field ->
      ETLRecord("$ne" -> BsonNull())))
    List(m, buildGroup(info.group, info.field),
      buildOut(aggCollectionName))
  }

  // Copies each group's aggregated result into the matching records as elx-result-sum
  def updatePercentValue(info: Info,
                         col: RichMongoCollection,
                         aggName: String): Observable[Unit] = {
    val aggCollection = new RichMongoCollection(RetainOperation.tempDB.getCollection(aggName))

    // Updates run one at a time, and toListL waits for all of them before a single unit is
    // emitted.
    Observable.fromTask(
      aggCollection.findO()
        .mapEval(doc => {
          // Each aggregated document's _id is matched against the group field of the stored
          // records.
          val f = Filters.equal(info.group, doc("_id"))
          val u = Updates.set("elx-result-sum", doc("result"))
          col.updateManyT(f, u)
        })
        .toListL
        .map(_ => ()))
  }
}
