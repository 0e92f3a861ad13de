/*
 * An ETL step that leaves each record unchanged but appends one audit message per record, built
 * from values read out of that record. The step's JSON decodes to Info: build turns it into a
 * flow, buildPanel shows it as six text items, and savePanel writes edited values back. run maps
 * doAdd over the stream, and doAdd reads the configured fields, turns them into strings and sends
 * the message to the shared auditAppender under the context user's name.
 */
package ambience.etl.amb

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.*
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.{Component, Failure, Success}
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonDouble, BsonInt32, BsonInt64, BsonString, BsonValue}

object AddAuditLog extends PanelBuilder {

  /**
   * Lazy, so the appender is looked up on first use rather than when the object is created.
   */
  lazy val auditAppender: AuditAPI.AuditAppender = Elixir.get[AuditAPI.AuditAppender]
  val stepType: ETLStepType                      = ETLStepType("amb.AddAuditLog")

  final case class Info(
      module: String = "",
      component: String = "",
      successField: String = "",
      objectField: String = "",
      verbField: String = "",
      infoField: String = ""
  )

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success the flow is run with this config.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed JSON falls back to an all-empty Info, so the panel still renders.
    val info         = step.json.as[Info].toOption.getOrElse(Info())
    val module       = PanelItem.text("module", "Module", info.module)
    val component    = PanelItem.text("component", "Component", info.component)
    val successField = PanelItem.text("successField", "Success Field", info.successField)
    val objectField  = PanelItem.text("objectField", "Object Field", info.objectField)
    val verbField    = PanelItem.text("verbField", "Verb Field", info.verbField)
    val infoField    = PanelItem.text("infoField", "Info Field", info.infoField)
    Task(Panel(List(module, component, successField, objectField, verbField, infoField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // On success the step's JSON is replaced by the re-encoded Info, so only its six keys are
    // kept.
    Task(
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(doc => doAdd(cxt, info)(doc))

  def doAdd(cxt: Builder.Context, info: Info)(doc: ETLRecord): ETLRecord = {
    val component                        = Component(info.module, info.component)
    // An empty successField counts every record as a success. Otherwise only a BsonBoolean true
    // counts, so a missing field, false or the string "true" all give Failure.
    val success: Boolean                 =
      if (info.successField.isEmpty) true
      else BsonETL.get(doc, info.successField).contains(BsonBoolean(true))
    // A missing object or verb field becomes "".
    val obj: String                      = asStringOpt(BsonETL.get(doc, info.objectField))
    val verb: String                     = asStringOpt(BsonETL.get(doc, info.verbField))
    val inf: Option[String]              =
      // None when no field is named or the field is absent.
      if (info.infoField.isEmpty) None else BsonETL.get(doc, info.infoField).map(asString)
    val action: AuditAPI.Action          =
      if (success) Success(obj, verb, inf)
      else Failure(obj, verb, inf)

    // Appended once per record as a side effect; the record passes on untouched.
    auditAppender.append(AuditAPI.AuditMessage(cxt.user.name, component, action))

    doc
  }

  def asStringOpt(obv: Option[BsonValue]): String = obv.map(asString).getOrElse("")

  def asString(bv: BsonValue): String = bv match {
    case s: BsonString  => s.getValue
    case b: BsonBoolean => String.valueOf(b.getValue)
    case s: BsonInt32   => String.valueOf(s.getValue)
    case s: BsonInt64   => String.valueOf(s.getValue)
    case s: BsonDouble  => String.valueOf(s.getValue)
    // Other BSON types are written as compact JSON, or "" if conversion fails.
    case x              => BsonToJson.toJson(x).map(_.noSpaces).getOrElse("")
  }

}
