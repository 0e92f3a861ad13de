/*
 * Buffers every incoming record, sorts them by the BSON value at one configured field, and
 * re-emits them in ascending or descending order. Settings come from step JSON decoded into Info;
 * build wraps run as the flow, and the panel methods show and save the same two settings.
 */
package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import com.alvator.bson.Ordering
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonNull
import org.mongodb.scala.bson.BsonValue

object SmallSort extends PanelBuilder with LoggingHelper2 {
  val Null = BsonNull()
  /**
   * sortBy in run uses this given, so field values are compared with the library's BSON
   * comparison.
   */
  given scala.math.Ordering[BsonValue] = Ordering.compare(_, _)

  final case class Info(
      field: String       = "",
      descending: Boolean = false
  )
  val InfoJson: Json = Info().asJson

  val stepType = ETLStepType("structure.SmallSort")

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow =
    (InfoJson deepMerge step.json)
      .as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info)(_))

  override def buildPanel(cxt: PanelBuilder.Context,
                          step: ETLStep): Task[Panel] = {
    val json = step.json
    val info = json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text("field", "Sort Field", info.field)
    val descending =
      PanelItem.checkbox("descending", "Descending", info.descending)
    Task(Panel(List(field, descending)))
  }

  override def savePanel(cxt: PanelBuilder.Context,
                         step: ETLStep,
                         results: Json): Task[String Either ETLStep] =
    Task {
      // The step JSON is replaced by the re-encoded Info, keeping only field and descending.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  // Collects the whole stream in memory before sorting it.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      all <- Observable.fromTask(from.toListL)
      _ <- Observable.fromTask(
            cxt.logT(LogMessage.Info(s"Sorting ${all.length} items")))
      // Records lacking the field sort under BsonNull.
      ascending = all.sortBy(extractField(info))
      // Reversing the stable ascending sort puts equal keys in reverse input order.
      sorted <- if (info.descending) Observable fromIterable ascending.reverse
               else Observable fromIterable ascending
    } yield sorted

  def extractField(info: Info)(rec: ETLRecord): BsonValue =
    BsonETL get (rec, info.field) getOrElse Null
}
