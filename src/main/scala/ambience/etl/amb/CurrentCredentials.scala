/*
 * An ETL step that writes the current user's credentials as a BSON string array into a
 * configurable field of each record; build decodes the field name into Info for run, and
 * buildPanel and savePanel edit it through one text item.
 */
package ambience.etl.amb

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.BsonString

object CurrentCredentials extends PanelBuilder:
  val stepType: ETLStepType = ETLStepType("amb.CurrentCredentials")

  final case class Info(field: String = "credentials")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode failures become a BuildError; success yields a flow that applies run to the incoming
    // stream.
    step.json.as[Info].left.map(error(step, _)).map { info => from =>
      run(cxt)(info)(from)
    }

  /** Build the panel. */
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Bad or missing settings fall back to the default field "credentials" instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task {
      Panel(
        List(
          PanelItem.text(
            id = "field",
            label = "Field",
            value = info.field
          )
        )
      )
    }
  }

  /** Save the panel results. */
  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns the circe message; success replaces the step's JSON with the
    // re-encoded Info.
    results.as[Info].left.map(_.message).map { info =>
      step.copy(json = info.asJson)
    }
  }

  /** Writes the user's enabled role names, the user name and "*" as a sorted array into each record. */
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Example: enabled role "admin", disabled role "guest" and user "zed" give ["*", "admin",
    // "zed"], since "*" sorts before letters.
    val credentials = (cxt.user.roles.filter(_.enabled).map(_.name) + cxt.user.name + "*").toList.sorted
    // Built once per run and shared by every record.
    val array       = BsonArray.fromIterable(credentials.map(BsonString(_)))

    from.map { record =>
      BsonETL.put(record, info.field, array)
    }
end CurrentCredentials
