/*
 * Turns each Mongo document in a flow into a write to the secure web store and emits a result
 * record in its place. The step's settings name the document fields that hold the target path and
 * the expiry. buildPanel and savePanel edit those names, and build decodes them into Info before
 * run wires the flow. For each document, run reads the path and expiry and takes the binary
 * content through WebStoreCategory. write stores it under the context user and bumps the state
 * counters, and buildResult turns that state into a record with the URL, expiry time, counts and
 * elapsed time. A document without a path or without bytes yields an error record instead.
 */
package ambience
package etl
package webstore

import api.*
import serverui.*

import framework.*
import WebStoreWriter.State

import cats.implicits.*
import com.alvator.arch.*
import io.circe.*, io.circe.syntax.*, io.circe.generic.auto.*
import org.mongodb.scala.bson.*
import monix.eval.*, monix.reactive.*
import org.owasp.encoder.Encode
import panel.*

/**
 * ETLStep Builder, creates an ETLStep used to store binary content from a mongo document
 * to the SecureWebStore.
 */
object SecureWebStoreFieldWriter extends PanelBuilder:

  val stepType = ETLStepType("webstore.SecureWebStoreFieldWriter")

  // names of the document fields holding the target path and the expiry
  final case class Info(
    filepath:  String = "filepath",
    expiry:    String = "expiry"
  )
  /**
   * Default field names, merged beneath the step's own JSON so that any key the step leaves out
   * falls back to these names.
   */
  val InfoJson = (Info().asJson)

  def buildPanel(
    cxt:    PanelBuilder.Context, 
    step:   ETLStep
  ): Task[Panel] = {
    val json  = InfoJson.deepMerge(step.json)
    val info  = json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(
        PanelItem.text("filepath",    "File Path",    info.filepath),
        PanelItem.text("expiry",      "Expiry",       info.expiry)
      ))
    }
  }

  def savePanel(
    cxt:     PanelBuilder.Context, 
    step:    ETLStep, 
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    val json = InfoJson.deepMerge(results)
    json.as[Info]
      .bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure and any exception thrown while decoding or wiring both end as a Left
    // BuildError.
    try   {
      val json = InfoJson.deepMerge(step.json)
      json.as[Info].bimap(
        err   => error(step, err),
        info  => run(cxt)(info)
      )
    }
    catch {
      case ex: Exception => Left(BuildError(s"Build error: ${ex.getMessage} "))
    }

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    _.flatMap { doc =>
      (doc.get[BsonString](info.filepath), doc.get[BsonString](info.expiry)) match
        // The path field is required, while a missing expiry field falls back to the writer's
        // default expiry.
        case (Some(path), exp) =>
          val p       = path.getValue
          val expiry  = exp.map(_.getValue).getOrElse(WebStoreWriter.defaultExpiry.toString)

          for {
            _   <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Writing to SecureWebStore, path: $p, expiry:$expiry")))
            // Bytes are looked up only after the log task runs, so the log line appears even for
            // documents that then yield an error record.
            ret <- (WebStoreCategory.getBytes(doc)) match
              case Some(bytes) => write(WebStoreWriter.State(cxt, p, expiry), bytes).buildResult
              case None        => Observable.now(Builder.withError(doc, s"Unable to write to SecureWebStore"))
          } yield ret
        
        case _ =>
          Observable.now(Builder.withError(doc, s"Unable to write to SecureWebStore"))
    }

  def write(
    s:     State, 
    bin:   BsonBinary
  ): Observable[State] = {
    val path      = s.path
    // The expiry travels as text, so a value such as "abc" that does not parse as a Long falls
    // back to defaultExpiry, while "60000" gives AfterMs(60000).
    val expiry    = s.expiry.toLongOption.getOrElse(WebStoreWriter.defaultExpiry)
    val webStore  = Elixir.get[SecureWebStore]
    val data      = bin.getData
    val expires   = SecureWebStore.Expires.AfterMs(expiry)

    Observable.fromTask(
      webStore.add(s.cxt.user, path, FullDataBytes(data), expires)
    ).map  { _ =>
      // Each write stores one document, so count rises by one and length by the stored byte count.
      s.copy(count = s.count + 1, length = s.length + data.length)
    }
  }

  extension (state: Observable[WebStoreWriter.State])
    def buildResult: Observable[ETLRecord] = 
      import WebStoreWriter.clock

      state.mapEval { s =>
        val elapsedTime = clock.now - s.start
        // Each path segment is encoded on its own so the slashes stay separators, for example "a
        // b/c" becomes "a%20b/c".
        val encoded     = s.path.split("/").map(Encode.forUriComponent(_)).mkString("/")
        val url         = "/secure-web-store/" + encoded
        val expires     = SecureWebStore.Expires.AfterMs(s.expiry.toLongOption.getOrElse(WebStoreWriter.defaultExpiry))
        val expiresAt   = SecureWebStoreAPI.buildExpireAt(expires)
        
        val doc         = ETLRecord(
          "url"         -> url,
          "expiresAt"   -> expiresAt.getValue,
          "count"       -> BsonInt64(s.count),
          "length"      -> BsonInt64(s.length),
          "elapsedTime" -> BsonInt64(elapsedTime)
        )

        s.cxt.logRecord(doc,  LogMessage.Info(s"Write SecureWebStore done, path: ${s.path}, expiryAt: ${expiresAt.getValue} "))
      }
