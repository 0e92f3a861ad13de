/*
 * For each incoming record, reads a trigger name from a configured field and sets
 * status.inProgress to false on the scheduler trigger with that name. The panel methods show and
 * store the single nameField setting as the step's JSON. build decodes that JSON and wraps run as
 * the step's flow. run checks the user's mod-scheduler privilege once, then updates triggers
 * record by record and yields each updated record unchanged.
 */
package ambience.scheduler.etl

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.scheduler.Collections
import cats.implicits._
import com.alvator.arch.LogMessage.{Debug, Error, Warn}
import ambience.etl.serverui.PanelBuilder.Context
import com.alvator.codex.{CodexFilter, CodexUpdate}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

object ResetInProgress extends PanelBuilder {
  val stepType = ETLStepType("scheduler.ResetInProgress")

  final case class Info(nameField: String = "")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to an empty name field, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val name = PanelItem.text("nameField", "Name Field", info.nameField)
    Task(Panel(List(name)))
  }

  override def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure is turned into a BuildError through error, so no flow is built.
    step.json.as[Info] bimap (error(step, _), info => from => run(cxt)(info)(from))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without the privilege, the whole input goes to logStart with an error and no trigger is
    // touched.
    if (!cxt.user.privileges.contains("mod-scheduler"))
      cxt.logStart(from, Error("User does not have mod-scheduler privileges"))
    else
      from mapEval { doc =>
        BsonETL.get(doc, info.nameField) match {
          case Some(bs: BsonString) =>
            val name = bs.getValue
            val update = CodexUpdate.Set("status.inProgress", BsonBoolean(false))
            for {
              _ <- cxt.logT(Debug(s"Resetting inProgress Scheduler-Trigger $name"))
              cltn <- Collections.triggersCltnT
              reply <- cltn.updateOneT(CodexFilter.Eq("name", BsonString(name)), update)
              // A matched count of zero means no trigger has this name, which is only warned
              // about.
              _ <- if (reply.getMatchedCount == 0) cxt.logT(Warn(s"Trigger name $name not found")) else Task.unit
            } yield doc
          // An absent field or a non-string value, such as a number, is logged as an error against
          // that record.
          case _ =>
            cxt.logRecord(doc, Error(s"No name string available in ${info.nameField}"))
        }
      }
}
