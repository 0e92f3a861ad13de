/*
 * Stores binary payloads from incoming BSON records in the web store, at a path read from a record
 * field, and emits a summary record for each write. The panel methods show and save the step's
 * settings, which name the record fields holding the path and the expiry. build decodes those
 * settings and returns run, which logs, takes the bytes through WebStoreCategory.getBytes, calls
 * write and passes its State to buildResult. Records that lack a path or bytes get an error record
 * instead.
 */
package ambience.etl.webstore

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.webstore.WebStoreWriter._
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.framework.WebStoreAPI
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir.get
import com.alvator.arch.{FullDataBytes, LogMessage}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.BsonInt64
import org.owasp.encoder.Encode

object WebStoreFieldWriter extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("webstore.WebStoreFieldWriter")

  /**
   * The settings are record field names, not values; by default they are the literal names
   * "filepath" and "expiry".
   */
  final case class Info(filepath: String = "filepath", expiry: String = "expiry")

  val InfoJson: Json = Info().asJson

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // deepMerge lays step.json over the defaults, so absent keys keep their default names; for
    // example {"expiry":"ttl"} decodes to Info("filepath","ttl").
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(
        List(
          PanelItem.text("filepath", "File Path", info.filepath),
          PanelItem.text("expiry", "Expiry", info.expiry)
        )
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // A decode failure gives the circe message as Left; on success the step is rewritten with
      // every key filled in.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    try {
      val json = InfoJson.deepMerge(step.json)
      json.as[Info].bimap(
        err => error(step, err),
        info => run(cxt)(info)
      )
    } catch {
      // Exceptions thrown while decoding or building become a BuildError instead of escaping
      // build.
      case ex: Exception => Left(BuildError(s"Build error: ${ex.getMessage} "))
    }

  def run(cxt: Context)(info: Info): BsonFlow =
    _.flatMap { doc =>
      (doc.get[BsonString](info.filepath), doc.get[BsonString](info.expiry)) match {
        // Only the path field is required; the expiry field may be missing.
        case (Some(path), exp) =>
          val p      = path.getValue
          // A missing expiry takes defaultExpiry as text. A non-numeric string is passed on
          // unchanged and only falls back to the default when parsed as a Long later.
          val expiry = exp.map(_.getValue).getOrElse(defaultExpiry.toString)
          for {
            _   <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Writing to WebStore, path: $p, expiry:$expiry")))
            out <- WebStoreCategory.getBytes(doc) match {
                     case Some(bytes) => buildResult(write(State(cxt, p, expiry), bytes))
                     case None        => Observable.now(Builder.withError(doc, s"Unable to write to WebStore"))
                   }
          } yield {
            out
          }
        case _                 =>
          Observable.now(Builder.withError(doc, s"Unable to write to WebStore"))
      }
    }

  def write(s: State, bin: BsonBinary): Observable[State] = {
    val path    = s.path
    // For example, "60000" gives 60000 ms and "soon" gives defaultExpiry.
    val expiry  = s.expiry.toLongOption.getOrElse(defaultExpiry)
    val webStore = get[ambience.api.WebStore]
    val data     = bin.getData
    val expires  = ambience.api.WebStore.Expires.AfterMs(expiry)
    for {
      _ <- Observable.fromTask(webStore.add(path, FullDataBytes(data), expires))
    } yield {
      s.copy(count = s.count + 1, length = s.length + data.length)
    }
  }

  def buildResult(state: Observable[State]): Observable[ETLRecord] =
    state.mapEval { s =>
      val elapsedTime = clock.now - s.start
      // Each path segment is URI-encoded separately so the slashes stay separators; for example,
      // "a b/c" becomes "a%20b/c".
      val encoded     = s.path.split("/").map(Encode.forUriComponent).mkString("/")
      val url         = s"/web-store/$encoded"
      // The expiry is parsed the same way as in write, so expiresAt agrees with what was stored.
      val expires     = ambience.api.WebStore.Expires.AfterMs(s.expiry.toLongOption.getOrElse(defaultExpiry))
      val expiresAt   = WebStoreAPI.buildExpireAt(expires)

      val doc = ETLRecord(
        "url"         -> url,
        "expiresAt"   -> expiresAt.getValue,
        "count"       -> BsonInt64(s.count),
        "length"      -> BsonInt64(s.length),
        "elapsedTime" -> BsonInt64(elapsedTime)
      )
      // The value of logRecord becomes the emitted record.
      s.cxt.logRecord(doc, LogMessage.Info(s"Write WebStore done, path: ${s.path}, expiryAt: ${expiresAt.getValue} "))
    }
}
