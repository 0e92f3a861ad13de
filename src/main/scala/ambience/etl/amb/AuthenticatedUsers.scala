/*
 * Enriches each incoming record with the single sign-on "Authenticated" audit entries logged
 * between two timestamps read from that record. build decodes the step's Info settings and returns
 * the run stream function, while buildPanel and savePanel show and store the two field names. The
 * privilege check runs once before records flow. Without the privilege, records pass through
 * untouched. Each audit entry is flattened and merged into a copy of the record, so one input
 * record can yield zero or many outputs.
 */
package ambience.etl.amb

import java.time.{LocalDate, ZoneId}
import java.time.format.DateTimeFormatter

import scala.util.Try
import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime}
import org.mongodb.scala.model.{Filters, Projections, Sorts}

object AuthenticatedUsers extends PanelBuilder {
  /**
   * Being lazy, the collection is looked up only on the first query, not when the object is first
   * used.
   */
  lazy val auditLog: RichMongoCollection = {
    val mongoDB: MongoDB = Elixir.get[MongoDB]
    new RichMongoCollection(mongoDB.logs.getCollection[ETLRecord]("LogAudit"))
  }
  
  case class Info(fromField: String = "", toField: String = "")

  val stepType: ETLStepType = ETLStepType("amb.AuthenticatedUsers")

  val TRUE: BsonBoolean = BsonBoolean(true)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      error(step),
      info => run(cxt)(info)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fromField = PanelItem.text("fromField", "From Field", info.fromField)
    val toField = PanelItem.text("toField", "To Field (Optional)", info.toField)
    Task(Panel(List(fromField, toField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Records are only enriched when the caller holds the mod-identity privilege; otherwise they pass through unchanged.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The privilege Task runs once per subscription, and its result applies to every record in the
    // stream.
    Observable.fromTask(hasModIdentity(cxt)).flatMap(ok =>
      for {
        doc <- from
        out <- if (ok) run(cxt, info, doc) else Observable(doc)
      } yield out
    )

  def hasModIdentity(cxt: Builder.Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-identity").map(_.isDefined)

  /**
   * If fromField is empty, missing or unparseable, the record produces nothing and is dropped from
   * the output. A missing or unusable toField defaults to the current time.
   */
  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Observable[ETLRecord] = {
    val ret: Option[Observable[ETLRecord]] = for {
      from <- getTS(doc, info.fromField, roundDown = true)
      to = getTS(doc, info.toField, roundDown = false).getOrElse(System.currentTimeMillis())
      ob <- Some(run(from, to))
    } yield ob
    (ret getOrElse Observable.empty).map(rec => doc ++ rec)
  }

  /**
   * The window is half-open, from inclusive and to exclusive, so day bounds from round do not
   * overlap. Results come back sorted by time, oldest first.
   */
  def run(from: Long, to: Long): Observable[ETLRecord] = {
    val filter: Bson = Filters.and(
      Filters.eq("module", "simple-sso"),
      Filters.eq("verb", "Authenticated"),
      Filters.gte("when.timestamp", BsonDateTime(from)),
      Filters.lt("when.timestamp", BsonDateTime(to))
    )
    val options: FindOptions = FindOptions(
      Some(Projections.include("when.timestamp", "user", "success", "info")),
      Some(Sorts.ascending("when.timestamp"))
    )
    auditLog.findO(filter, options)
      .map(moveTimestamp)
      .map(splitInfo)
  }

  /**
   * The nested "when" object is removed only after its timestamp has been lifted to the top level.
   * A document without it is returned unchanged.
   */
  def moveTimestamp(doc: ETLRecord): ETLRecord = {
    val optDoc: Option[ETLRecord] = for {
      timestamp <- BsonETL.get(doc, "when.timestamp")
      doc1 = doc.updated("timestamp" -> timestamp) - "when"
    } yield doc1
    optDoc getOrElse doc
  }

  /**
   * A success value of true discards info. A false value renames info to error. Documents with no
   * success flag are left as they are.
   */
  def splitInfo(doc: ETLRecord): ETLRecord =
    doc.get[BsonBoolean]("success").map(_.getValue) match {
      case Some(true) => doc - "info"
      case Some(false) => doc.get[bson.BsonValue]("info").map(v => doc.updated("error" -> v) - "info").getOrElse(doc)
      case None => doc
    }

  def getTS(doc: ETLRecord, field: String, roundDown: Boolean): Option[Long] = {
    if (field.isEmpty) None else {
      doc.get[bson.BsonValue](field).flatMap(toLong(roundDown))
    }
  }

  /**
   * Int64 and DateTime values are taken as epoch milliseconds. Strings must be ISO local dates;
   * time parts or other formats give None, as do Int32 and every other type.
   */
  def toLong(roundDown: Boolean)(bv: bson.BsonValue): Option[Long] = bv match {
    case b: bson.BsonInt64 => Some(b.getValue)
    case b: bson.BsonDateTime => Some(b.getValue)
    case b: bson.BsonString =>
      Try(LocalDate.parse(b.getValue, DateTimeFormatter.ISO_LOCAL_DATE)).toOption.map(round(roundDown))
    case _ => None
  }

  // Rounding up means the start of the following day, so a date used as an upper bound includes that whole day.
  def round(roundDown: Boolean)(ld: LocalDate): Long = (if (roundDown) ld
    else ld.plusDays(1)).atStartOfDay(ZoneId.systemDefault()).toInstant.toEpochMilli
}
