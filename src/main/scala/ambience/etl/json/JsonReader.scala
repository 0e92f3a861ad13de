package ambience.etl.json

import java.io.IOException

import ambience.etl.{BsonFlow, Builder, ETLException, ETLRecord, ETLStepType, ETLURL, InfoStep}
import ambience.etl.serverui.PanelItem
import ambience.etl.src.URLConfig
import com.alvator.arch._
import io.circe.parser
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary

/**
 * Reads a JSON document, for each record, from the `url` (a file under elixir.data.url.readable, or any other URL;
 * ${field} in it takes the record's value), or from the record's `bytes` when no url is given. An object gives one
 * record, an array one record for each object in it. A file not readable, or text that is not JSON, fails the stream.
 */
object JsonReader extends InfoStep[JsonReader.Info](JsonReader.Info())(deriveCodec) {

  /** The settings of the steps reading a url or the record's bytes (XMLTreeReader too). */
  final case class Info(url: String = "")

  val stepType = ETLStepType("json.JsonReader")

  def items(info: Info) = List(PanelItem.text("url", "URL or File (the record's bytes when empty)", info.url))

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.concatMap(doc => Observable.fromTask(read(info.url, doc)).flatMap(b => toRecords(new String(b, "UTF-8"))))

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
