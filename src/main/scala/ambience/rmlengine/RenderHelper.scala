/*
 * Renders an RML template for a user and turns the finished report into an HTTP response by one of
 * three routes. run queues the report on the engine inside the user's auth context. If the
 * parameters name a job chain, the report and its metadata go into that chain as a BSON document
 * and the chain's output comes back as JSON. Otherwise the report is either stored in the secure
 * web store and answered with its URL, or returned directly with content-disposition and job-log
 * headers; archive reports are unzipped first and every file is stored under one random UUID
 * prefix.
 */
package ambience
package rmlengine

import ambience.module.*
import com.alvator.arch.*
import ambience.api.*
import ambience.framework.*
import ambience.rml.*
import ambience.dsengine.DataBytesHelper
import ambience.job.JobHelper
import com.alvator.arch.job.{IJobLog, JobLogStorage}
import com.alvator.gravity.{Gravity, GravityResponse}

import java.util.concurrent.TimeUnit
import better.files.File
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.owasp.encoder.Encode
import ambience.etl.BsonToJsonString

object RenderHelper extends LoggingHelper2:

   import GravityResponse.*
   import Gravity.{*, given}
   import RenderRML.RenderMode
   import ChainRunner.{ChainNameSpec, ChainSpec}

   lazy val engine = Elixir.get[RMLEngine]
   lazy val activityLog = Elixir.get[ActivityLog]
   lazy val secureWebStorePrefix =
      s"${Elixir.get[ProjectConfig].WebURL.stripSuffix("/")}/secure-web-store"
   /**
    * Expiry is read from config in milliseconds, and every web-store entry from this object gets
    * that expiry; being lazy, the config key is only read on first web-store use.
    */
   lazy val ExpiresAfterMs = Elixir.get[ProjectConfig].config.getDuration("ambience.rml-engine.web-store-expiry", TimeUnit.MILLISECONDS)

   def run(user: UserDB.User, filename: String, rml: Path, params: Map[String, String],
           renderDetails: Map[String, String], renderMode: RenderRML.RenderMode): Task[GravityResponse] =
      // Falls back to PDF when params has no "mimeType". The same value picks the render format
      // and, through useWebStore, the return route.
      val mimeType = getMimeType(params)
      (for
         _ <- Task { log.info(s"render ${rml} for user ${user.name} (roles=${user.roles.map(_.name).toList.sorted.mkString(",")})") }
         response <- AuthWrapper.withUser(user) {
            // Every parameter becomes a JSON string field, so "count" -> "3" stays the string "3".
            // This one json object is given to the engine, getETL and runETL.
            val json = Json.fromFields(params.toList.map((k, v) => k -> Json.fromString(v)))
            val renderDetailsJson = Json.fromFields(renderDetails.toList.map((k, v) => k -> Json.fromString(v)))
            val request = ReportEngine.Request(ReportEngine.TemplatePath(rml.toString), MimeType(mimeType), json, renderDetailsJson)
            // A job chain, when named, wins over both the web-store and the direct return.
            val optETL = getETL(json)
            engine.queueReport(user, request).flatMap:
               case Right(result) =>
                  (optETL match
                     case Some(etl) => runETL(user, json, etl, result)
                     case None => if useWebStore(mimeType, renderMode) then
                        webStoreReturn(user, result.metadata.filename, result, renderMode)
                        else directReturn(params, result.metadata.filename, result)
                     ) map:
                     ret =>
                        ret
               // A failed render is logged and answered as a bad request, and no chain is run.
               case Left(err) =>
                  log.error(s"Report rendering $rml for user ${user.name} failed: ${err.value}")
                  BadRequestResponseT(err.value)
         }
      yield response
   )

   def getETL(json: Json): Option[ChainSpec] =
      // A missing or non-string "elx-jobChain" field yields None, so the report is returned
      // normally.
      json.hcursor.downField("elx-jobChain").as[String].toOption.flatMap:
         splitAtColon(_).map: spec =>
            spec

   def splitAtColon(s: String): Option[ChainSpec] =
      // Splits at the first colon and trims both sides: "sales : monthly" gives ("sales",
      // "monthly") and "a:b:c" gives ("a", "b:c"). A leading colon (idx 0) or no colon (idx -1)
      // gives None.
      s.indexOf(":") match
         case idx if idx > 0 => Some(ChainNameSpec(s.substring(0, idx).trim, s.substring(idx + 1).trim))
         case _ => None

   def runETL(user: UserDB.User, json: Json, chainSpec: ChainSpec, result: ReportEngine.Report): Task[GravityResponse] =
      // Parameters are parsed back from JSON text into a nested document, and the report travels
      // as raw binary.
      val init = Document(
         "parameters" -> Document(json.noSpaces),
         "report" -> BsonBinary(result.bytes.bytes),
         "metadata" -> bsonMetadata(result.metadata))
      log.info(s"Passing ${result.metadata.filename} to chain ${chainSpec}")

      // The single document is the chain's only input, and all output documents are collected.
      // None gives {}, one gives that document, and several are joined by hand into a JSON array
      // string.
      Elixir.get[ChainRunner].runChain(user, chainSpec, Observable.now(init)).toListL.map:
         case Nil => GravityResponse.json(Json.obj())
         case List(head) => GravityResponse.json(BsonToJsonString(head))
         case many => GravityResponse.json(many.map(BsonToJsonString(_)).mkString("[", ",", "]"))
      .onErrorRecover:
         // Any chain failure becomes a generic bad request; the detail only reaches the log.
         case ex =>
            log.error(s"Can't runETL with chainspec $chainSpec ${ex}", ex)
            BadRequestResponse("Can't run ETL")

   def bsonMetadata(md: ReportEngine.ReportMetadata): Document =
      Document(
         "filename" -> BsonString(md.filename),
         "jobLog" -> md.jobLog,
         "length" -> BsonInt64(md.length),
         "mimeType" -> BsonString(md.mimeType.value))

   /**
    * The webstore flag forces the store. Otherwise an API call never uses it, and a non-API call
    * uses it only for mime types in LeftRenderMimeTypes.
    */
   def useWebStore(mimeType: String, renderMode: RenderMode): Boolean =
      renderMode.webstore || (
         // if API then only web store if explicitly required
         !renderMode.api && (RenderRMLUI.LeftRenderMimeTypes contains mimeType))

   def getMimeType(params: Map[String, String]) =
      params.getOrElse("mimeType", com.alvator.arch.MimeTypes.PDF.value)

   def getExtension(mimeType: String) =
      MimeInfo.extension(com.alvator.arch.MimeType(mimeType))

   def getContentDispositionType(params: Map[String, String], filename: String): Header =
      import ContentDisposition.*
      // Anything other than "attachment", including a missing or misspelled value, gives inline.
      params.get("contentDisposition") match
         case Some("inline") => `inline`(filename)
         case Some("attachment") => attachment(filename)
         case _ => `inline`(filename)

   def directReturn(params: Map[String, String], newFilename: String, result: ReportEngine.Report): Task[GravityResponse] =
      Task:
         // The job log is loaded inside the Task, so the load waits until the response is run; its
         // headers travel with the report bytes.
         val jobLog: IJobLog = JobLogStorage.load(result.metadata.jobLog)
         val cd = getContentDispositionType(params, newFilename)
         val `media type` = Header.ContentType(result.metadata.mimeType.value)
         val headers = Headers(cd :: `media type` :: JobHelper.jobHeaders(jobLog))
         GravityResponse(headers = headers, body = result.bytes)

   def webStoreReturn(user: UserDB.User, newFilename: String, result: ReportEngine.Report,
         renderMode: RenderMode): Task[GravityResponse] =
      if com.alvator.arch.MimeTypes.isArchiveMimeType(result.metadata.mimeType) then
         webStoreReturnZip(user, result, renderMode)
      else
         webStoreReturnSimple(user, newFilename, result, renderMode)

   def webStoreReturnSimple(user: UserDB.User, newFilename: String, result: ReportEngine.Report,
         renderMode: RenderMode): Task[GravityResponse] =
      val webStore = Elixir.get[SecureWebStore]
      val uuid = java.util.UUID.randomUUID.toString
      // The random UUID keeps paths apart, and the filename stays as the last segment so the URL
      // ends with the report's name.
      val id = s"${uuid}/${newFilename}"
      for
         _ <- webStore.add(user, id, result.bytes, SecureWebStore.Expires.AfterMs(ExpiresAfterMs))
      yield buildLocationResponse(buildWebStoreTarget(id), renderMode)
      end for

   def webStoreReturnZip(user: UserDB.User, result: ReportEngine.Report,
         renderMode: RenderMode): Task[GravityResponse] =
      val webStore = Elixir.get[SecureWebStore]
      val uuid = java.util.UUID.randomUUID.toString
      // The archive bytes are written to this file and unzipped into zdir. The response points at
      // index.html under the UUID root.
      val tempFile = File.newTemporaryFile("web-", ".zip")
      val zdir = File.newTemporaryDirectory("web-")
      (for
         _ <- DataBytesHelper.writeToFile(tempFile, result.bytes)
         _ = tempFile.unzipTo(zdir)
         _ <- add(user, webStore, uuid, SecureWebStore.Expires.AfterMs(ExpiresAfterMs), zdir, zdir.listRecursively)
      yield buildLocationResponse(s"${buildWebStoreTarget(uuid)}/index.html", renderMode)
      ).guarantee(Task:
         // Both temporary copies are removed once the render finishes, whether it succeeded or not.
         zdir.delete(true)
         tempFile.delete(true)
         ()
      )

   def buildWebStoreTarget(id: String): String =
      // Each path segment is encoded on its own, so the slashes stay separators while spaces and
      // other characters in the filename are escaped.
      val encoded = id.split("/").map(Encode.forUriComponent).mkString("/")
      s"${secureWebStorePrefix}/${encoded}"

   def buildLocationResponse(target: String, renderMode: RenderMode): GravityResponse =
      // API callers get the URL as plain text; all others get a temporary redirect to it.
      if renderMode.api then
         log.info(s"Replying with ${target}")
         GravityResponse.text(target)
      else
         log.info(s"Redirecting to ${target}")
         TempRedirectResponse(target)

   // Stores each remaining regular file in the web store, one after another, skipping directories
   def add(user: UserDB.User, webStore: SecureWebStore, uuid: String, expiry: SecureWebStore.Expires, zdir: File,
           it: Iterator[File]): Task[Unit] =
      // Each store call is chained with flatMap, so the iterator only advances after the previous
      // add completes. The first failing add fails the whole Task and no later files are added.
      if it.hasNext then
         val f = it.next
         if f.isDirectory then add(user, webStore, uuid, expiry, zdir, it)
         else
            // Paths are kept relative to zdir, so zdir/css/a.css is stored as "<uuid>/css/a.css"
            // and the folder layout survives.
            val id = s"${uuid}/${zdir.path.relativize(f.path).toString}"
            log.info(s"Adding ${id}")
            webStore.add(user, id, FullDataBytes(f.byteArray), expiry) flatMap: _ =>
               add(user, webStore, uuid, expiry, zdir, it)
      else
         Task.unit

end RenderHelper
