package ambience
package etl.file

import etl._
import etl.serverui.{PanelBuilder, PanelItem}
import ambience.bson.BsonETL
import ambience.panel.Panel
import com.alvator.arch.{LogMessage, LoggingHelper2, enrichFile}
import io.circe.{Codec, Json}
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonDateTime, BsonInt64}

import java.io.{File, FileOutputStream, IOException}
import scala.deriving.Mirror

/**
 * The base of the file steps: their settings (Info, read over its defaults), a panel of one item a setting, and the
 * flow they run. A path is checked against the readable or writable folders of `elixir.data.file` before use.
 */
abstract class FileStep extends PanelBuilder with LoggingHelper2 {
  type Info
  def defaults: Info
  def codec: Codec.AsObject[Info]
  private given Codec.AsObject[Info] = codec

  def run(cxt: Builder.Context)(info: Info): BsonFlow

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].fold(err => Left(error(step, err)), info => Right(run(cxt)(info)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = step.json.as[Info].getOrElse(defaults)
    Panel(info.asJsonObject.toList.map { case (id, v) =>
      val label = id.capitalize.replaceAll("([a-z])([A-Z])", "$1 $2")
      v.asNumber.flatMap(_.toInt).map(PanelItem.integer(id, label, _))
        .orElse(v.asBoolean.map(PanelItem.checkbox(id, label, _)))
        .getOrElse(PanelItem.text(id, label, v.asString.getOrElse("")))
    })
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].fold(err => Left(err.message), info => Right(step.copy(json = info.asJson))))

  /**
   * Runs f on each record; when it fails (a path refused, a field missing, an IO error) the message is logged and
   * the record passes on with its "error" field set.
   */
  def eachRecord(cxt: Builder.Context)(f: ETLRecord => Observable[ETLRecord]): BsonFlow =
    _.flatMap { doc =>
      Observable.defer(f(doc)).onErrorHandleWith { ex =>
        Observable.fromTask(cxt.logRecord(Builder.withError(doc, s"$ex"), LogMessage.Error(s"${stepType.id}: $ex")))
      }
    }
}

object FileStep {
  /** The codec of a step's Info: its decoder takes the defaults for missing settings. */
  inline def codecOf[A](using inline m: Mirror.ProductOf[A]): Codec.AsObject[A] =
    Codec.AsObject.from(ETLConfig.derived.derivedDecoder[A], ETLConfig.derived.derivedEncoder[A])

  def readable(path: String): File = {
    val f = new File(path)
    if (path.isEmpty || !FileCategory.canRead(f)) throw new IOException(s"Reading $path disallowed (see elixir.data.file.readable)")
    f
  }

  def writable(path: String): File = {
    val f = new File(path)
    if (path.isEmpty || !FileCategory.canWrite(f)) throw new IOException(s"Writing $path disallowed (see elixir.data.file.writable)")
    f
  }

  /** The string in the record's field (a path, usually). */
  def field(doc: ETLRecord, name: String): String =
    BsonETL.getString(doc, name).map(_.getValue).getOrElse(throw new ETLException(s"No text field $name"))

  def bytes(doc: ETLRecord, name: String): Array[Byte] =
    BsonETL.get(doc, name).collect { case b: BsonBinary => b.getData }.getOrElse(throw new ETLException(s"No bytes field $name"))

  /** What a step tells of a file: its name, path, mime type, length, time of change and whether it is a folder. */
  def describe(f: File): ETLRecord = ETLRecord(
    "filename" -> f.getName, "path" -> f.getPath, "mimeType" -> FileCategory.getMimeType(f).value,
    "length" -> BsonInt64(f.length), "lastModified" -> BsonDateTime(f.lastModified), "directory" -> BsonBoolean(f.isDirectory))

  /** The record with the file's description and its bytes. */
  def read(doc: ETLRecord, path: String): Observable[ETLRecord] = Observable.eval {
    val f = readable(path)
    doc ++ describe(f) + ("bytes" -> BsonBinary(f.data))
  }

  /** Writes (or appends) the bytes; the record passes on with the length written. */
  def write(doc: ETLRecord, path: String, data: Array[Byte], append: Boolean): Observable[ETLRecord] = Observable.eval {
    val f = writable(path)
    Option(f.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    val os = new FileOutputStream(f, append)
    try os.write(data) finally os.close()
    doc + ("length" -> BsonInt64(data.length.toLong))
  }

  /** The files under a file or folder, with their names relative to it (a file alone: its own name). */
  def tree(source: File): List[(String, File)] = {
    def walk(prefix: String, f: File): List[(String, File)] =
      if (f.isDirectory) Option(f.listFiles).toList.flatten.sortBy(_.getName).flatMap(c => walk(prefix + c.getName + "/", c))
      else List(prefix.stripSuffix("/") -> f)
    if (source.isDirectory) walk("", source) else List(source.getName -> source)
  }
}
