package ambience.etl.json

import java.io.IOException

import ambience.etl.{BsonFlow, BuildError, Builder, ETLException, ETLRecord, ETLStep, ETLStepType, ETLURL}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.src.URLConfig
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch._
import io.circe.{Json, parser}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary

/**
 * Reads a JSON document, for each record, from the `url` (a file under elixir.data.url.readable, or any other URL;
 * ${field} in it takes the record's value), or from the record's `bytes` when no url is given. An object gives one
 * record, an array one record for each object in it. A file not readable, or text that is not JSON, fails the stream.
 */
object JsonReader extends PanelBuilder {

  final case class Info(url: String = "")

  val stepType = ETLStepType("json.JsonReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.text("url", "URL or File (the record's bytes when empty)", info.url))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.concatMap(doc => Observable.fromTask(read(info.url, doc)).flatMap(b => toRecords(new String(b, "UTF-8"))))

  /** The bytes at the url (a local file only under elixir.data.url.readable), or the record's bytes when no url. */
  def read(url: String, doc: ETLRecord): Task[Array[Byte]] =
    if (url.trim.isEmpty)
      Task(doc.get[BsonBinary]("bytes").map(_.getData).getOrElse(throw new ETLException(s"${stepType.id}: no bytes")))
    else {
      val source = ETLURL(doc, url)
      if (!source.optFile.forall(f => URLConfig.URLReadable.exists(r => f == r || f.isChildOf(r))))
        Task.raiseError(new IOException(s"Reading from $url disallowed (see elixir.data.url.readable)"))
      else Task(scala.util.Using.resource(source.openStream())(_.readAllBytes))
    }

  def toRecords(text: String): Observable[ETLRecord] =
    parser.parse(text) match {
      case Right(json) => Observable.fromIterable(json.asArray.getOrElse(Vector(json)).filter(_.isObject).map(j => ETLRecord(j.noSpaces)))
      case Left(err)   => Observable.raiseError(new ETLException(s"Can't parse JSON: $err"))
    }
}
