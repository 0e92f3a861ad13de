/*
 * Turns an incoming record that describes a CSV source into a stream of BSON documents, one per
 * CSV row. The stages run in a fixed order, chained by pipeline: decode the record into a
 * CSVDefinition, check that the location may be read, open a reader that drops any byte-order
 * mark, parse it with Commons CSV, and build one document per row. That document holds the row's
 * fields combined with an optional base record.
 */
package ambience.etl.csv

import java.io.{BufferedInputStream, IOException, InputStreamReader}

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

import ambience.etl.{BsonFlow, BuildError, Builder, ETLJsonParsingException, ETLRecord, ETLStep, ETLStepType, ETLURL, Flow}
import ambience.etl.Builder.Context
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.csv.{CSVFormat, CSVRecord}
import org.apache.commons.io.input.BOMInputStream
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.etl.BsonExtractJson.toJson

object CSVReader extends Builder with LoggingHelper2 {

  final case class CSVStream(csvDef: CSVDefinition, isr: InputStreamReader)
  final case class Record(hasHeader: Boolean, optBase: Option[ETLRecord], csv: CSVRecord)

  final case class CSVRecordDef(doc: ETLRecord, csv: CSVDefinition)

  val stepType: ETLStepType = ETLStepType("csv.CSVReader")

  val getDef: Flow[ETLRecord, CSVRecordDef] = _.flatMap {
    (doc: ETLRecord) =>
      val json = toJson(doc.toBsonDocument)
      json.as[CSVDefinition] match
        case Right(csvdef) =>
          Observable.now(CSVRecordDef(doc, csvdef))

        case Left(err) =>
          Observable.raiseError(ETLJsonParsingException("Can't read CSVDefinition", json, err))
  }

  /**
   * Each stage consumes what the previous one emits, so defToStream needs getDef's output and
   * streamToRecord needs the open reader.
   */
  val defToStream: Flow[CSVRecordDef, CSVStream] = _.flatMap { csvdef =>
    val url = ETLURL(csvdef.doc, csvdef.csv.url)
    // With no local file, forall yields true, so only file locations are checked against
    // CSVCategory.
    val readable = url.optFile forall CSVCategory.canRead
    if (!readable) {
      Observable.raiseError(
          new IOException(
              s"CSVReader reading from ${csvdef.csv.url} disallowed (see elixir.data.csv.readable)"))
    }
    else {
      val is = new BufferedInputStream(BOMInputStream.builder.setInputStream(url.openStream()).get())
      val in = new InputStreamReader(is)
      Observable.now(CSVStream(csvdef.csv, in))
          .guarantee(Task(in.close()))
    }
  }

  val streamToRecord: Flow[CSVStream, Record] = _.flatMap { in =>
    val builder: CSVFormat.Builder = CSVFormat.Builder.create(CSVFormat.DEFAULT)
    val hasHeader = in.csvDef.header
    if hasHeader then
      // Called with no names, the first row supplies the column names.
      builder.setHeader()
    val sep = getSeparator(in.csvDef)
    // An empty separator keeps the default comma.
    if sep.nonEmpty then
      builder.setDelimiter(sep)
    // Only the first non-blank character of the qualifier is used, and a blank qualifier keeps the
    // default quote.
    in.csvDef.qualifier.trim.headOption.foreach(builder.setQuote)
    val base = builder.get()

    // If the base JSON can't be parsed, optBase is None and the stream still runs.
    val optBase: Option[ETLRecord] = Try(ETLRecord(in.csvDef.base.noSpaces)).toOption
    val data = base.parse(in.isr)
    // Wrapping the iterator in Task defers creating it until subscription.
    Observable.fromIterator(Task(data.iterator().asScala))
        .map(Record(hasHeader, optBase, _))
  }

  // Tab and newline separators are swapped for placeholder symbols so that trim keeps them
  def getSeparator(csv: CSVDefinition): String =
    // For example, a plain trim would turn "\t" into "" and leave the default comma, while " ; "
    // still becomes ";".
    csv.separator
        .replace("\t", "␉")
        .replace("\n", "␊")
        .trim
        .replace("␉", "\t")
        .replace("␊", "\n")

  val recordToBsonFn: Record => ETLRecord = rec =>
    if rec.hasHeader then
      val pairs: mutable.Map[String, BsonString] =
        rec.csv.toMap.asScala.map {
          case (key, value) => key -> BsonString(value)
        }
      rec.optBase match
        case Some(base) => base ++ pairs
        case None => ETLRecord(pairs)
    else
      // Without a header, fields are keyed by their column index
      val pairs: Map[String, BsonString] =
        // A row "a,b" becomes {"0": "a", "1": "b"}.
        rec.csv.iterator().asScala.zipWithIndex.map {
          case (value, idx) => idx.toString -> BsonString(value)
        }.toMap
      rec.optBase match
        case Some(base) => base ++ pairs
        case None => ETLRecord(pairs)

  val recordToBson: Flow[Record, Document] = Flow.lift(recordToBsonFn)

  val pipeline = getDef andThen defToStream andThen streamToRecord andThen recordToBson

  /**
   * The context and step are ignored, so the result is always the same pipeline.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(pipeline)
}
