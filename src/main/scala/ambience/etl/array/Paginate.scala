/*
 * Splits an array field of each record into fixed-size pages and emits one copy of the record per
 * page, replacing the field with that page. Step settings live in the step JSON as Info. The panel
 * methods read and write that JSON, and build decodes it into a flow over the record stream.
 */
package ambience
package etl
package array

import bson._
import panel._
import serverui._

import cats.implicits._
import com.alvator.arch._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.collection.immutable.Document
import scala.jdk.CollectionConverters._

object Paginate extends PanelBuilder with LoggingHelper2 {
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable JSON falls back to the defaults: an empty field name and a page size
    // of 100.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field    = PanelItem.text   ("field", "Array Field", info.field)
    val pageSize = PanelItem.integer("pageSize", "Page Size", info.pageSize)

    Task(Panel(List(field, pageSize)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)))

  val stepType = ETLStepType("array.Paginate")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run is partially applied and awaits the
    // record stream.
    step.json.as[Info].bimap(error(step, _), info => run(info)(_))

  case class Info(field: String = "", pageSize: Int = 100)

  // Splits the array in `field` into chunks of `pageSize`, emitting one copy of the document per chunk
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A page size of zero or less passes records through unchanged, since grouped rejects
    // non-positive sizes.
    if (info.pageSize <= 0) from
    else from.flatMap(runPage(info, _))

  private def runPage(info: Info, doc: Document) =
    doc.get[BsonArray](info.field) match {
      // Records without the field are emitted once, untouched.
      case None         =>
        Observable.now(doc)

      case Some(ba)     =>
        val values = ba.getValues.asScala
        // For example, 250 values with a page size of 100 give pages of 100, 100 and 50; an empty
        // array gives no pages, so that record emits nothing.
        val pages  = values.grouped(info.pageSize).to(Iterable)
            .map(page => BsonArray.fromIterable(page))

        Observable.fromIterable(
          pages.map(BsonETL.put(doc, info.field, _)))
    }
}
