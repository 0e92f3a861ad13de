/*
 * Writes each binary from an incoming BSON flow to the WebStore under one path with an expiry,
 * then emits a single summary record. build decodes the step JSON into Info and hands it to run.
 * run folds the binaries into a chain of Observable State values, where each write waits on the
 * previous one. buildResult then turns the final state into a record holding the URL, expiry time,
 * count, byte length and elapsed time. buildPanel and savePanel map the same two Info fields to
 * and from a settings panel.
 */
package ambience
package etl
package webstore

import ambience.api.WebStore
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.framework.WebStoreAPI
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Clock, Elixir, FullDataBytes, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.BsonInt64
import org.owasp.encoder.Encode

object WebStoreWriter
    extends PanelBuilder
    with LoggingHelper2 {

  import Builder.Context

  val stepType: ETLStepType = ETLStepType("webstore.WebStoreWriter")

  /**
   * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
   */
  val defaultExpiry = 60 * 60 * 1000L

  /**
   * Expiry stays a string and is parsed later; a value that isn't a valid Long, such as "abc",
   * falls back to 3,600,000.
   */
  final case class Info(filepath: String = "", expiry: String = defaultExpiry.toString)

  /**
   * State's start defaults to this clock when run creates the seed state, so elapsed time is
   * measured from then.
   */
  val clock: Clock = Elixir.get[Clock]

  // format: off
  final case class State(cxt: Context,
                         path: String,
                         expiry: String,
                         start: Long = clock.now,
                         count: Long = 0,
                         length: Long = 0) {
    // format: on
    def add(bin: BsonBinary): State =
      this.copy(count = count + 1, length = length + bin.getData.length)
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError via error(step); a success becomes the flow from run.
    step.json.as[Info].bimap(error(step), run(cxt)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON shows an empty path and the default expiry.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(
      Panel(
        List(
          PanelItem.text("filepath", "File Path", info.filepath),
          PanelItem.long("expiry", "Expiry", info.expiry)
        )
      )
    )
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] =
    // Decode errors become their message; on success the step's JSON is replaced by just the Info
    // fields.
    Task(
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    )

  // Every binary is written in turn; the final state becomes the result record.
  def run(cxt: Context)(info: Info): BsonFlow = { from =>
    WebStoreCategory.getBytes
      .apply(from)
      .foldLeft(Observable.now(State(cxt, info.filepath, info.expiry))) {
        case (state, bin) => write(state, bin)
      }
      .flatMap(buildResult)

  }

  def write(state: Observable[State], bin: BsonBinary): Observable[State] =
    state.flatMap { s =>
      val path     = s.path
      val expiry   = s.expiry.toLongOption.getOrElse(defaultExpiry)
      val webStore = Elixir.get[WebStore]
      val data     = bin.getData
      val ret = for {
        _ <- s.cxt.logT(
          LogMessage.Info(
            s"Writing to WebStore, path: ${path}, " +
              s"expiry:${expiry}"
          )
        )
        x <- webStore.add(path, FullDataBytes(data), WebStore.Expires.AfterMs(expiry))
      } yield x
      // Count and length advance only after add completes; a failed add fails the stream.
      Observable fromTask ret map { _ =>
        s.copy(
          count = s.count + 1,
          length = s.length + data.length
        )
      }
    }

  def buildResult(state: Observable[State]): Observable[ETLRecord] =
    state.mapEval { s =>
      val elapsedTime = clock.now - s.start
      val encoded =
        // Each segment is encoded on its own so slashes remain separators, e.g. "a b/c" becomes
        // "a%20b/c".
        s.path.split("/").map(Encode.forUriComponent(_)).mkString("/")
      val url       = s"/web-store/$encoded"
      // The expiry time is computed from the moment the result is built, not from the individual
      // writes.
      val expiresAt = WebStoreAPI.buildExpireAt(WebStore.Expires.AfterMs(s.expiry.toLongOption.getOrElse(defaultExpiry)))
      val doc = ETLRecord(
        "url"         -> url,
        "expiresAt"   -> expiresAt.getValue,
        "count"       -> BsonInt64(s.count),
        "length"      -> BsonInt64(s.length),
        "elapsedTime" -> BsonInt64(elapsedTime)
      )
      // mapEval emits whatever record this logging Task yields.
      s.cxt.logRecord(
        doc,
        LogMessage.Info(
          s"Write WebStore done, path: ${s.path}, " +
            s"expiryAt: ${expiresAt} "
        )
      )
    }
}
