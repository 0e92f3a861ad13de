/*
 * Builds a downloadable JSON-lines report from database collections named in configuration. Report
 * sections are decoded from config on first use. Each request first loads id-to-name maps from
 * four collections. It then streams each section's documents in section-name order and turns each
 * document into a flat JSON object tagged with the system id and section label. Fields marked with
 * a lookup kind have their ids replaced by names: workflow and chainset lookups show a failure
 * marker for unresolved ids, while role and user lookups drop them.
 */
package ambience.sysinfo

import ambience.module.UserDB.User

import java.lang.{String => GoString}

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexDB, CodexFilter, CodexFindOptions}
import com.alvator.gravity.Gravity.{Handler, Header, Headers}
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

import org.bson.{BsonArray, BsonObjectId}
import org.mongodb.scala.bson.{BsonBoolean, BsonString, BsonValue}

import monix.eval.Task
import monix.reactive.Observable

import com.alvator.gravity.GravityResponse
import io.circe.{Decoder, Json}
import io.circe.generic.auto._
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.DataBytes
import com.alvator.mongodb.BsonETL
import com.alvator.mongodb.BsonTransform

object ArtifactReport extends LoggingHelper2 {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val systemId: Json = Json.fromString(ClusterInfo.SystemId.getValue)

  val EmptyString: Json = Json.fromString("")

  final case class ReportSection(
    label: GoString,
    collection: GoString,
    order: GoString,
    fields: List[ReportField])

  final case class ReportField(name: GoString, label: GoString, lookup: GoString)

  final case class Lookup(
    chainsetMap: Map[BsonValue, String],
    roleMap:     Map[BsonValue, String],
    userMap:     Map[BsonValue, String],
    workflowMap: Map[BsonValue, String])
    
  /**
   * Keys are the config entry names. A section that fails to decode is logged and left out, so one
   * bad entry does not stop the others from loading.
   */
  lazy val ReportSections: Map[GoString, ReportSection] =
    ConfigUtil.getConfigMap(Elixir.get[Config], "ambience.modules.sysinfo.artifact-reports")
      .flatMap{ case (name, config) =>
        loadReportSection(name, config)
          .map(section => (name, section))
      }

  /*
   * Streams every configured report section as JSON lines in one attachment.
   */
  def apply(user: User): Handler = request => {
    val contentDisposition = ContentDisposition.attachment("ArtifactReport.jsonl")
    val contentType = Header.ContentType("application/jsonl")
    val headers = Headers(contentDisposition, contentType)

    // The lookup maps are built once per request, before any section streams. Sorting by section
    // name keeps the output order stable, and toListL gathers every row in memory before the
    // response body is built.
    buildLookup().flatMap { lookup =>
      Observable
        .fromIterable(ReportSections.toList.sortBy(_._1))
        .flatMap(pair => buildRows(lookup, pair._1, pair._2))
        .map(_.noSpaces)
        .toListL
        .map(_.mkString("\n"))
        .map(value => GravityResponse(headers = headers, body = DataBytes(value)))
    }
  }

  def loadReportSection(name: GoString, cfg: Config): Option[ReportSection] =
    ConfigUtil.decode(cfg, Decoder[ReportSection]) match {
      case Right(value) =>
        Some(value)
      case Left(value) =>
        log.error(s"Can't parse ReportSection for $name: $value")
        None
    }

  /*
   * Id-to-name maps used to resolve references in the report rows.
   */
  def buildLookup(): Task[Lookup] = for {
    // The four loads run one after another, since each step of the for-comprehension waits for the
    // previous task.
    chainsetMap <- buildMap("ChainSets")
    roleMap     <- buildMap("Roles")
    userMap     <- buildMap("Users")
    workflowMap <- buildMap("Workflows")
  } yield Lookup(chainsetMap, roleMap, userMap, workflowMap)

  def buildMap(cltnName: String): Task[Map[BsonValue, String]] = {

    // Only documents that have a name and are enabled feed the maps, so references to disabled
    // entries count as unresolved.
    val filter = CodexFilter.And(
      CodexFilter.Exists("name"),
      CodexFilter.Eq("enabled", BsonBoolean(true)))

    val options: CodexFindOptions =
      CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name"))

    codexDB.getCodexCollection(cltnName).flatMap(
      _.findO(filter, options).flatMap { doc =>
        // Keys pass through asString, so an ObjectId id becomes its hex string. Because these are
        // plain map keys, a later duplicate id overwrites an earlier one.
        Observable.fromIterable(
          doc.get[BsonString]("name")
            .map(_.getValue)
            .map(name => asString(doc("_id")) -> name))
      }.toListL.map(_.toMap)
    )
  }

  /**
   * Normalises ids to BsonString so that map keys and looked-up values compare equal. An ObjectId
   * becomes its hex string, and any other non-string type falls back to toString.
   */
  def asString(v: BsonValue): BsonString = v match {
    case value: BsonString => value
    case value: BsonObjectId => BsonString(value.getValue.toHexString)
    case value => BsonString(value.toString)
  }

  def buildRows(
    lookup:        Lookup,
    name:          GoString,
    reportSection: ReportSection
  ): Observable[Json] = {

    // A blank or whitespace-only order falls back to sorting by "_id".
    val order =
      if (reportSection.order.trim.isEmpty) "_id" else reportSection.order.trim

    Observable
      .fromTask(codexDB.getCodexCollection(reportSection.collection))
      .flatMap( cltn =>
        cltn.findO(CodexFindOptions.sorts(CodexFindOptions.Ascending(order)))
          .flatMap(doc => for {
            json <- Observable.fromTask(buildJson(lookup, reportSection, doc))
          } yield json))
  }

  def buildJson(
    lookup:        Lookup,
    reportSection: ReportSection,
    doc:           Document
  ): Task[Json] = {
    val elements: Observable[(GoString, Json)] = for {
      field <- Observable.fromIterable(reportSection.fields)
      pair  <- Observable.fromTask(lookupField(lookup, field, doc))
    } yield pair

    (Observable(
      "systemId" -> systemId,
      "type"     -> Json.fromString(reportSection.label)) ++ elements)
      .toListL
      .map(Json.fromFields)
  }

  def lookupField(
    lookup: Lookup,
    field:  ReportField,
    doc:    Document
  ): Task[(GoString, Json)] = Task {
    // A field that is absent from the document is reported as an empty string.
    val json: Json = BsonETL.get(doc, field.name)
       .map(value => {
        field.lookup match {
          case "role"     => replaceQuietly(lookup.roleMap, value)
          case "user"     => replaceQuietly(lookup.userMap, value)
          case "workflow" => replace(lookup.workflowMap, value)
          case "chainset" => replace(lookup.chainsetMap, value)
          // An empty or unknown lookup kind outputs the stored value converted directly to JSON.
          case _          => BsonTransform.toJson(value)
        }
      }).getOrElse(EmptyString)

    field.label -> json
  }

  // Unresolved ids are reported in the output.
  def replace(lookup: Map[BsonValue, String], value: BsonValue): Json =
    // Keys are BsonString, so a string value "abc" with no entry yields "<lookup failed abc>". Any
    // value that is neither a string nor an array, such as an ObjectId, is output unchanged rather
    // than looked up.
    value match {
      case value: BsonString => Json
        .fromString(lookup.getOrElse(value, s"<lookup failed ${value.getValue}>"))

      case value: BsonArray => Json.fromValues(
        value
          .getValues
          .asScala
          .toList
          .map(value => Json
            .fromString(lookup.getOrElse(value, s"<lookup failed ${asString(value).getValue}>"))))

      case value => BsonTransform.toJson(value)
    }

  // Unresolved ids are dropped.
  def replaceQuietly(lookup: Map[BsonValue, String], value: BsonValue): Json =
    value match {
      case value: BsonString => lookup
        .get(value)
        .map(value => Json.fromString(value))
        .getOrElse(EmptyString)

      case value: BsonArray => Json.fromValues(
        value
          .getValues
          .asScala
          .toList
          .flatMap(value => lookup.get(value).map(value => Json.fromString(value))))

      case value => BsonTransform.toJson(value)
    }
}
