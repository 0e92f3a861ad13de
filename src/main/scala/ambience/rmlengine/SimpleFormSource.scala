/*
 * Streams the distinct values of one field of a named data source, run under the given user's
 * authority, for use as form lookup choices. The data source manager resolves the source name. An
 * AmbienceDataSource is read through a codex aggregate that keeps only that field, and `distinct`
 * removes repeats from the stream. Any other source pushes its records into a
 * RetainOrderExtractor, whose first-seen list becomes the stream. A field missing from that
 * source's schema yields an empty stream.
 */
package ambience.rmlengine

import ambience.api.Datasets
import ambience.module.UserDB.User
import ambience.rml.AuthWrapper
import com.alvator.arch.param.LookupInfo
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexAggregation.{Retain, Retrieve}
import com.alvator.data2._
import com.alvator.mongodb.BsonUtils
import io.circe.syntax._
import monix.reactive.Observable

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class SimpleFormSource(user: User) extends FormSource with LoggingHelper2 {
  import SimpleFormSource._

  def lookup(lookup: LookupInfo): Observable[String] = {
    log.info(s"FormSource lookup: $lookup")

    val dsm = Elixir.get[DataSourceManager]
    // The source lookup, the aggregate build and the push all run inside this wrapper, so they act
    // as this user.
    AuthWrapper.withUser(user) {
      dsm.getDataSource(dsm, lookup.ds) match {
        case _: AmbienceDataSource =>
          val datasets = Elixir.get[Datasets]
          val steps = List(Retain(Retrieve(lookup.field, None)))
          distinct(datasets.buildCodexAggregate(user, Datasets.Name(lookup.ds), Datasets.Parameters(lookup.params.asJson), steps)
            .flatMap { doc =>
              // Each aggregate document gives at most the one value of the field, converted to a
              // string, so a document without the field contributes nothing.
              Observable.fromIterable(doc.get(lookup.field).map(BsonUtils.asString))
            })
        case dpi =>
          // Any other data source: push its records through an extractor for the field
          val schema = dpi.getSchema
          val idx = schema.getColumnIndex(lookup.field)
          // A negative index is taken to mean the schema has no such column.
          if (idx >= 0) {
            val extractor = new RetainOrderExtractor(schema, idx)
            val cxt = new DefaultPushContext
            cxt.setParameters(lookup.params.asJava)
            // The list is read as soon as pushTo returns, so the stream holds exactly what the
            // extractor gathered during this push.
            dpi.pushTo(cxt, extractor)
            Observable.fromIterable(extractor.items.toList)
          }
          else Observable.empty
      }
    }
  }

  def distinct(in: Observable[String]): Observable[String] = {
    // The set lives as long as the returned stream, so a value passes only on its first
    // occurrence: input a, b, a, c emits a, b, c.
    val seen = new mutable.HashSet[String]()
    in.flatMap { s =>
      if (seen.contains(s)) Observable.empty
      else {
        seen.add(s)
        Observable.now(s)
      }
    }
  }

}

object SimpleFormSource {
  //Get an item and keep a set of unique strings.
  class Extractor(schema: DataSchema, idx: Int) extends DataListener {
    val dataType = schema.getColumnType(idx)
    val set = new mutable.HashSet[String]

    def startData(src: IDataSource): Unit = {}

    def startGroup(group: DataGroup): Unit = {}

    def processRecord(record: DataRecord): Boolean = {
      val item = schema.format(dataType, record.getData(idx))
      set += item

      true
    }

    def endGroup(group: DataGroup): Unit = {}

    def endData(src: IDataSource): Unit = {}
  }

  //As previous, but retains input order
  class RetainOrderExtractor(schema: DataSchema, idx: Int) extends DataListener {
    val dataType = schema.getColumnType(idx)
    val set = new mutable.HashSet[String]
    val items = new mutable.ListBuffer[String]

    def startData(src: IDataSource): Unit = {}

    def startGroup(group: DataGroup): Unit = {}

    def processRecord(record: DataRecord): Boolean = {
      val item = schema.format(dataType, record.getData(idx))
      if (!set.contains(item)) {
        set += item
        items += item
      }

      true
    }

    def endGroup(group: DataGroup): Unit = {}

    def endData(src: IDataSource): Unit = {}
  }

}
