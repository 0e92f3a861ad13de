/*
 * Enables scheduler triggers named by incoming ETL records. For each record, it reads a trigger
 * name from the configured field, sets that trigger's "enabled" flag to true in the triggers
 * collection, and then loads and enables it in the trigger manager. The panel methods read and
 * write the step's JSON configuration as Info, and build decodes that same Info to wire up run.
 */
package ambience.scheduler.etl

import ambience.bson.BsonETL._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.scheduler.Collections
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.codex._
import monix.eval.Task
import io.circe.generic.auto._, io.circe.syntax._
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import com.alvator.codex.CodexUpdate.Set

object EnableTrigger extends Builder with ambience.etl.serverui.PanelBuilder {

  val stepType = ETLStepType("scheduler.EnableTrigger")

  /**
   * Both are lazy, so the collection and module lookups run on first use rather than when the
   * object is initialised.
   */
  lazy val cltnT = Collections.triggersCltnT
  lazy val triggers = com.alvator.arch.Elixir.get[ambience.scheduler.SchedulerModule].triggerManager

  final case class Info(nameField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Missing or malformed configuration falls back to an empty field name, so the panel still
    // renders.
    val info = json.as[Info].toOption getOrElse Info()
    val name = PanelItem.text("nameField", "Name Field", info.nameField)
    Task(Panel(List(name)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes a Left holding circe's message; otherwise the step's JSON is
      // replaced by the re-encoded Info.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info =>
      (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The privilege is checked once per flow, not per record.
    if (cxt.user.privileges.contains("mod-scheduler"))
      from mapEval { doc =>
        (get(doc, info.nameField): @unchecked) match {
          case Some(bs: BsonString) =>
            val name   = bs.getValue
            val update = Set("enabled", BsonBoolean(true))
            cxt.logT(LogMessage.Debug(s"Enabling Scheduler-Trigger $name")) flatMap { _ =>
              cltnT flatMap (_.updateOneT((CodexFilter.Eq("name", BsonString(name))), update) flatMap { reply =>
                // A matched count of zero only logs a warning. Either way the record is emitted
                // unchanged.
                for { _ <- if (reply.getMatchedCount == 0) cxt.logT(LogMessage.Warn(s"Trigger name $name not found"))
                           else triggers.loadTriggerByName(name).flatMap(t => triggers.enabled(List(t))) }
                yield doc
              })
            }

          case _ => cxt.logRecord(doc, LogMessage.Error(s"No name string available in ${info.nameField}"))
        }

      } else cxt.logStart(from, LogMessage.Error("User does not have mod-scheduler privileges"))
}
