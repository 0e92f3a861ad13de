/*
 * An ETL step that stores every binary in its input in the SecureWebStore under one configured
 * path and expiry, then emits one summary record. The input's bytes are folded into a chain of
 * Observable State values, so each write waits for the one before it and adds to the count and
 * byte total. After the fold, buildResult turns the final State into a record with the store URL,
 * expiry time, count, total length and elapsed milliseconds. buildPanel and savePanel read and
 * write the same Info settings for the server UI.
 */
package ambience
package etl
package webstore

import api.SecureWebStore
import api.SecureWebStore.Expires
import etl.Builder.Context
import etl.serverui.{PanelBuilder, PanelItem}
import framework.SecureWebStoreAPI
import panel.Panel

import cats.implicits.*
import com.alvator.arch.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonInt64}
import org.owasp.encoder.Encode

object SecureWebStoreWriter extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("webstore.SecureWebStoreWriter")

  /**
   * Expiry used when the expiry string is not a whole number of milliseconds.
   */
  val defaultExpiry = 3600000L

  /**
    * @param filepath where to store the written files.
    * @param expiry milliseconds until element is removed from store.
    */
  final case class Info(
    filepath: String = "",
    expiry: String = defaultExpiry.toString
  )

  val clock: Clock = Elixir.get[Clock]

  /**
   * start comes from the clock when the State is created, so elapsed time covers every write made
   * from it.
   */
  final case class State(
    cxt: Context,
    path: String,
    expiry: String,
    start: Long = clock.now,
    count: Long = 0L,
    length: Long = 0L
  ) {
    def add(bin: BsonBinary): State = {
      val newCount = count + 1
      val newLength = length + bin.getData.length
      this.copy(count = newCount, length = newLength)
    }
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError through error(step), and a decoded Info becomes the
    // flow.
    step.json.as[Info].bimap(
      error(step),
      run(cxt)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable settings fall back to the defaults: an empty path and the default expiry.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(
        PanelItem.text("filepath", "File Path", info.filepath),
        PanelItem.long("expiry", "Expiry", info.expiry)
      ))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        error => error.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Context)(info: Info): BsonFlow =
    // The seed is a one-element Observable, and each write flatMaps the state before it, so writes
    // run in order.
    from => {
      WebStoreCategory.getBytes(from)
        .foldLeft(Observable.now(State(cxt, info.filepath, info.expiry)))(write)
        .flatMap(buildResult)
    }

  def write(state: Observable[State], bin: BsonBinary): Observable[State] =
    state.flatMap { s =>
      val path = s.path
      // For example, "abc" or "" gives 3600000.
      val expiry = s.expiry.toLongOption.getOrElse(defaultExpiry)
      val webStore = Elixir.get[SecureWebStore]
      val data = bin.getData
      val ret = for {
        _ <- s.cxt.logT(LogMessage.Info(s"Writing to SecureWebStore, path: $path, expiry:$expiry"))
        _ <- webStore.add(s.cxt.user, path, FullDataBytes(data), Expires.AfterMs(expiry))
      } yield ()
      Observable.fromTask(ret).map { _ =>
        s.copy(count = s.count + 1, length = s.length + data.length)
      }
    }

  def buildResult(state: Observable[State]): Observable[ETLRecord] =
    state.mapEval { s =>
      val elapsedTime = clock.now - s.start

      // Segments are encoded one by one so slashes stay separators, for example "my docs/a.txt"
      // becomes "my%20docs/a.txt".
      val encoded = s.path
        .split("/")
        .map(Encode.forUriComponent)
        .mkString("/")
      val url = "/secure-web-store/" + encoded
      val expires = Expires.AfterMs(s.expiry.toLongOption.getOrElse(defaultExpiry))
      val expiresAt = SecureWebStoreAPI.buildExpireAt(expires)

      val doc = ETLRecord(
        "url" -> url,
        "expiresAt" -> expiresAt.getValue,
        "count" -> BsonInt64(s.count),
        "length" -> BsonInt64(s.length),
        "elapsedTime" -> BsonInt64(elapsedTime)
      )
      s.cxt.logRecord(doc, LogMessage.Info(s"Write SecureWebStore done, path: ${s.path}, expiryAt: $expiresAt "))
    }

}
