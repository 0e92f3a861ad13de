/*
 * Reads the licence file named by the first argument, checks that its HOCON "product" and
 * "major-version" match the current run mode, then upserts the text into the "Ambience" collection
 * under the run mode's licence filename. main picks the store by run mode: MongoDB for
 * AmbienceRunMode, an in-memory codex collection for CodexRunMode. Each path blocks until the
 * write finishes and returns 0. A load or validation failure or an unknown run mode prints a
 * message and returns -1.
 */
package ambience.cli

import java.io.File

import ambience.module.{AmbienceRunMode, CodexRunMode, ConfigLoader}
import com.alvator.arch.{CustomSysConfig, Elixir, LoggingHelper2, enrichFile}
import com.alvator.arch.info.RunMode
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.memory.InMemoryCodexDB
import com.alvator.mongodb.{RichMongoCollection, StandardMongoDB}
import com.typesafe.config.ConfigFactory
import monix.execution.Scheduler
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDateTime, BsonString, Document}
import org.mongodb.scala.model.{Filters, UpdateOptions, Updates}

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Try

object DeployLicence extends CommandProcessor with LoggingHelper2 {
  val name = "deploy-licence"

  val help = "Deploys a licence file."

  val usage = "deploy-licence <licence-file>"

  /**
   * Lazy so the run mode is only looked up when a command actually runs.
   */
  lazy val runMode = Elixir.get[RunMode]

  //==============================================================================================================
  def main(params: Seq[String]): Int = runMode match {
    case _: CodexRunMode   ⇒ mainRep(params)
    case _: AmbienceRunMode ⇒ mainAmb(params)
    case x                  ⇒ println("Unknown runMode: " + x) ; -1
  }

  //==============================================================================================================
  def mainAmb(params: Seq[String]): Int = loadFile(params) match {
    case Left(msg) => println(msg); -1
    case Right(content) => {

      val sysConfig = new CustomSysConfig(ConfigLoader.config)
      val mongo = new StandardMongoDB(sysConfig)
      val cltn = new RichMongoCollection(mongo.database.getCollection("Ambience"))

      // The update sets the content and has the database stamp lastModified with its own current
      // date.
      val setContent:Bson = Updates.set("content", BsonString(content))
      val setTimestamp:Bson = Updates.currentDate("lastModified")
      val update:Bson = Updates.combine(setContent, setTimestamp)
      // Upsert inserts a new document when no document has this _id yet.
      val options:UpdateOptions = new UpdateOptions().upsert(true)

      // The task runs on the global scheduler, and the command blocks with no timeout until the
      // write completes.
      Await.result(cltn.updateOneT(Filters.eq("_id", BsonString(runMode.licenceFilename)), update, options).runToFuture(Scheduler.global), Duration.Inf)

      log.info("Licence Deployed")

      0
    }
  }

  //==============================================================================================================
  def mainRep(params: Seq[String]): Int = {

    // Implicit so the runToFuture call below can find a scheduler.
    implicit val scheduler: Scheduler = Scheduler.global

    loadFile(params) match {
      case Left(msg)      => println(msg); -1
      case Right(content) => {

        implicit val codexDB = new InMemoryCodexDB

        // Unlike the Mongo path, lastModified here is the local clock in epoch milliseconds.
        val doc = Document(
          "_id"          -> BsonString(runMode.licenceFilename),
          "content"      -> BsonString(content),
          "lastModified" -> BsonDateTime(System.currentTimeMillis)
        )
        val filter = Eq("_id", BsonString(runMode.licenceFilename))

        // The collection lookup and the upsert are chained, so the upsert runs only after the
        // lookup returns.
        val task = for {
          cltn <- codexDB.getCodexCollection("Ambience")
          result <- cltn.upsertOneT(filter, doc)
        } yield result

        Await.result(task.runToFuture, Duration.Inf)

        log.info("Licence Deployed")

        0
      }

    }
  }

  //==============================================================================================================
  def loadFile(params: Seq[String]): Either[String, String] = params.headOption match {
    // Arguments after the first are ignored.
    case Some(filename) => validate(getFile(filename).text)
    case None           => Left(usage)
  }

  //==============================================================================================================
  def validate(content: String): Either[String, String] = {
    val cfg = ConfigFactory.parseString(content)

    // Either short-circuits, so a wrong product returns Left("Incorrect product") and
    // major-version is never checked.
    for {
      // A missing key or a wrong value type makes the Try fail, so it counts as a mismatch.
      _ ← if (Try(cfg.getString ("product"     )).toOption.contains(runMode.productName )) Right(()) else Left(s"Incorrect product"      )
      _ ← if (Try(cfg.getInt    ("major-version")).toOption.contains(runMode.majorVersion)) Right(()) else Left(s"Incorrect major-version")
    } yield content
  }

  //==============================================================================================================
  def getFile(filename: String): File = {
    // Candidates in order: an absolute path as given, then an existing regular file relative to
    // the current directory, then bin/filename. For example, with "lic.conf" missing from the
    // current directory and a bin directory present, this gives bin/lic.conf even if that file
    // does not exist.
    val file = new java.io.File(filename)

    // either user specified an absolute path
    if (file.isAbsolute) file
    else
    // or it's in the current directory
    if (file.exists && file.isFile) file
    else {
      val binDir = new java.io.File("bin")

      // or it's in the bin directory
      if (binDir.exists && binDir.isDirectory) new java.io.File(binDir, filename) else file
    }
  }
}
