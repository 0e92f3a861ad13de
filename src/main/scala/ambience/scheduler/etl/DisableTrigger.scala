/*
 * Disables scheduler triggers named by a field of each record passing through an ETL step, and
 * provides the panel that picks that field. buildPanel and savePanel read and write the step's
 * JSON as Info. build decodes the same JSON and hands the Info to run, which wraps the incoming
 * record stream. Each record is passed on unchanged after its update and log entries.
 */
package ambience
package scheduler
package etl

import bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem => Pi}
import ambience.panel.Panel

import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.codex._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{ BsonBoolean, BsonString }

/*
     DISABLE TRIGGER

        Disables a scheduler trigger which will prevent its pipeline from
        running

     CONFIGURATION
        List(Pi.text("nameField", "Name Field"))
 */
object DisableTrigger extends PanelBuilder {
  val stepType = ETLStepType("scheduler.DisableTrigger")
  lazy val cltnT: Task[CodexCollection] = Collections.triggersCltnT

  final case class Info(nameField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed stored JSON gives an empty name field instead of failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val name = Pi.text("nameField", "Name Field", info.nameField)
    Task(Panel(List(name)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes Left with the circe message, and a success replaces the step's JSON
    // with the re-encoded Info.
    Task(
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    )

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // run is partially applied here, so the BsonFlow is the remaining stream function.
    step.json.as[Info].bimap(error(step), run(cxt))

  /*
      When a record arrives:
        - read the trigger name from the record
        - write a debug message to the log
        - disable the trigger, warning if no trigger has that name
   */
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The privilege is checked once per stream, not per record.
    if (cxt.user.privileges contains "mod-scheduler")
      from.mapEval { doc =>
        BsonETL.get(doc, info.nameField) match {
          // Only a BSON string counts, so a missing field or a number falls to the error case.
          case Some(n: BsonString) =>
            val name = n.getValue
            val update = CodexUpdate.Set("enabled", BsonBoolean(false))
            for {
              _    <- cxt logT LogMessage.Debug(s"Disabling Scheduler-Trigger $name")
              cltn <- cltnT
              // updateOne changes at most one trigger even if several share the name.
              reply <- cltn.updateOneT(CodexFilter.Eq("name", BsonString(name)), update)
              // An already disabled trigger still matches, so it raises no warning.
              _ <- if (reply.getMatchedCount == 0)
                  cxt logT LogMessage.Warn(s"Trigger name $name not found")
              else
                  Task.unit
            } yield doc
          case _ =>
            // The record still goes downstream after the error.
            cxt logT LogMessage.Error(s"No name string available in ${info.nameField}") as doc
        }
      }
    else
      // No trigger is updated on this branch.
      cxt.logStart(from, LogMessage.Error("User does not have mod-scheduler privileges"))

}
