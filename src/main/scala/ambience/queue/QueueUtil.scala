/*
 * Reads queue job settings (type, priority, run-after time and wait timeout) from circe JSON
 * parameters and from stored Mongo request documents. It turns them into milliseconds, priorities
 * and deadline timestamps. A wait timeout is looked up under "parameters", which may be a nested
 * document or a JSON string parsed on demand, then at the top level. Its value counts seconds and
 * is floored at MinDurationMs. calculateWaitTimeOutTs adds that timeout to runAfter, or to the
 * current time if there is none.
 */
package ambience.queue

import com.alvator.coredata.Iso8601._
import com.alvator.json.JsonLens
import com.alvator.mongodb.BsonETL
import io.circe.Json
import org.bson.{BsonDocument, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.Document

import scala.concurrent.duration.{FiniteDuration, _}
import scala.util.Try

object QueueUtil {

  import QueueManager._

  /**
   * One-minute floor applied to every parsed wait timeout and in getDuration.
   */
  val MinDurationMs: Long = 60000L

  def getJobType(params: Json, default: String): String = params.hcursor.downField("elx-jobType").as[String].toOption.getOrElse(default)

  def getJobPriority(params: Json): Int = {
    val hc = params.hcursor.downField("elx-jobPriority")

    // Accepts a number or a numeric string, so "5" gives 5; anything else gives DefaultPriority.
    hc.as[Int].toOption.orElse(hc.as[String].toOption.flatMap(_.toIntOption)).getOrElse(DefaultPriority)
  }

  def getRunAfter(params: Json): Option[Long] = params.hcursor.downField("elx-jobRunAfter").focus.flatMap(getRunAfterField)

  /**
   * Numbers with a fraction give None through toLong; digit strings are epoch millis, other
   * strings go to the imported parse.
   */
  def getRunAfterField(json: Json): Option[Long] = json.fold(
    None,                                                            //NULL
    _ => None ,                                                      //Boolean
    num => num.toLong,                                               //Number
    dateString => dateString.toLongOption.orElse(parse(dateString)), //String
    _ => None,                                                       //Array
    jsonObject => JsonLens.DateTimeLongExtractor.getOption(jsonObject) //Object
    )

  def getOptWaitTimeoutMs(req: Document): Option[Long] = req.get[org.bson.BsonValue]("parameters") match {
    case Some(ps:BsonString) => getWaitTimeoutMsFromString(req, ps)
    case Some(_:BsonDocument) => getWaitTimeoutMsFromObject(req)
    case _ => None
  }

  def getWaitTimeoutMsFromObject(req: Document): Option[Long] = {
    val doc = req.toBsonDocument

    // Lookup order: dotted key, then hyphen key inside parameters, then hyphen key at the top
    // level.
    val vOpt = BsonETL.get(doc, List("parameters", "elx.wait.timeout"))
      .orElse(BsonETL.get(doc, List("parameters", "elx-wait-timeout")))
      .orElse(req.get[org.bson.BsonValue]("elx-wait-timeout"))

    vOpt match {
      // Seconds to millis: 30 gives 30000, then the floor raises it to 60000; a non-numeric string
      // gives None.
      case Some(vSecs:BsonString) => vSecs.getValue.toLongOption.map(_ * 1000)
      case Some(vSecs:BsonInt32) => Some(vSecs.getValue * 1000L)
      case Some(vSecs:BsonInt64) => Some(vSecs.getValue * 1000L)
      case _ => None
    }
  }.map(Math.max(_, MinDurationMs))

  /**
   * If the parameters string does not parse, the result is None and the top-level key is not
   * consulted.
   */
  def getWaitTimeoutMsFromString(req: Document, ps: BsonString): Option[Long] = Try {
    org.mongodb.scala.bson.BsonDocument(ps.getValue)
  }.toOption.flatMap { doc =>
    val vOpt = Option(doc.get("elx.wait.timeout"))
      .orElse(Option(doc.get("elx-wait-timeout")))
      .orElse(req.get[org.bson.BsonValue]("elx-wait-timeout"))

    {
      vOpt match {
        case Some(vSecs: BsonString) => vSecs.getValue.toLongOption.map(_ * 1000)
        case Some(vSecs: BsonInt32) => Some(vSecs.getValue * 1000L)
        case Some(vSecs: BsonInt64) => Some(vSecs.getValue * 1000L)
        case _ => None
      }
    }.map(Math.max(_, MinDurationMs))
  }

  def getWaitTimeoutMs(req: Document, defaultTimeout: Long): Long = getOptWaitTimeoutMs(req).getOrElse(defaultTimeout)

  /**
   * getDuration(5000) yields 60 seconds because of the floor.
   */
  def getDuration(mills: Long): FiniteDuration = FiniteDuration(Math.max(MinDurationMs, mills), MILLISECONDS)

  def getPriority(req: Document): Int = req.get[BsonInt32]("jobPriority").map(bv => bv.getValue).getOrElse(DefaultPriority)

  def isRunAfter(req: Document): Boolean = getRunAfter(req) match {
    // True only while runAfter lies in the future.
    case Some(v: Long) => v > System.currentTimeMillis()
    case None => false
  }

  def getRunAfter(req: Document): Option[Long] = req.get[org.bson.BsonDateTime]("runAfter").map(bdt => bdt.getValue)

  /**
   * With runAfter 1000000 and a timeout of 60000 the deadline is 1060000.
   */
  def calculateWaitTimeOutTs(req: Document): Long = {
    val waitTimeoutMs = getWaitTimeoutMs(req)
    getRunAfter(req) match {
      case Some(v: Long) =>
        v + waitTimeoutMs
      case None =>
        System.currentTimeMillis() + waitTimeoutMs
    }
  }

  /**
   * Falls back to the imported waitTimeoutMs, which is not passed through the floor.
   */
  def getWaitTimeoutMs(req: Document): Long = getWaitTimeoutMs(req, waitTimeoutMs)
}
