/*
 * An ETL step that sets the "changePassword" flag on identity documents, taking each user name
 * from a configurable field of the record. Stored step JSON is merged over the Info defaults for
 * both the flow and the settings panel. The flow checks the "mod-identity" privilege once and then
 * updates or passes through every record.
 */
package ambience.etl.amb

import cats.implicits._

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LogMessage.Debug
import com.alvator.codex._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonBoolean

object ForcePasswordChange extends PanelBuilder {

  case class Info(userField: String = "name", forceChange: Boolean = true)

  val InfoJson: Json = Info().asJson

  override val stepType: ETLStepType = ETLStepType("amb.ForcePasswordChange")

  val TRUE  = BsonBoolean(true)
  val FALSE = BsonBoolean(false)

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step values override the defaults, so a step JSON of {"forceChange": false} decodes to
    // Info("name", false).
    val json = InfoJson.deepMerge(step.json)
    json.as[Info] match {
      case Left(err)   => error(step, err).asLeft
      case Right(info) => { (from: Observable[ETLRecord]) => run(cxt)(info)(from) }.asRight
    }
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // If decoding fails, the defaults are used, so the panel still renders.
    val info = json.as[Info].toOption.getOrElse(Info())
    val key  = PanelItem.text("userField", "User Field", info.userField)
    val forceChange = PanelItem.checkbox(
      "forceChange",
      "Force Change",
      info.forceChange
    )
    Task(Panel(List(key, forceChange)))
  }

  override def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure is returned as its message; on success the step JSON is replaced wholly by
    // the decoded Info.
    results.as[Info].leftMap(_.message) map { info => step.copy(json = info.asJson) }
  }

  // Records pass through unchanged unless the context holds the mod-identity privilege.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      // The privilege task runs once per subscription, before any record is read.
      ok  <- Observable.fromTask(hasModIdentity(cxt))
      doc <- from
      out <- if (ok) Observable.fromTask(run(cxt, info, doc)) else Observable(doc)
    } yield out

  def hasModIdentity(cxt: Builder.Context): Task[Boolean] =
    PrivilegeHelper.withPrivilege(cxt, "mod-identity") map (_.isDefined)

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] =
    BsonETL
      .getString(doc, info.userField)
      .map { (user: BsonString) =>
        val update = CodexUpdate.Set("changePassword", (if (info.forceChange) TRUE else FALSE))
        for {
          _ <- cxt.logT(Debug(s"User ${user.getValue} changePassword = ${info.forceChange}"))
          // The identity lookup always matches on "name", whatever userField is, and the record is
          // emitted unchanged.
          _ <- AmbienceCategory.identityCollectionT.flatMap(_.findOneAndUpdateT(CodexFilter.Eq("name", user), update))
        } yield doc
      }
      .getOrElse {
        // Records with no string value for the field are only logged.
        cxt.logRecord(doc, Debug(s"No string field ${info.userField} available"))
      }
}
