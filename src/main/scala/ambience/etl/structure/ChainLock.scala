/*
 * Runs a named sub-chain on each incoming record only while holding an exclusive, non-blocking
 * file lock in a temporary directory. build merges step JSON over defaults, decodes Info, resolves
 * the chain through the context and hands it to run. For each record, run makes sure the lock file
 * exists, tries the lock, and marks each output with a locked flag. buildPanel and savePanel edit
 * the lock and chain names as Info JSON.
 */
package ambience.etl.structure

import cats.implicits._
import com.alvator.arch.LogMessage
import ambience.etl.Helpers
import ambience.etl._
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.{Files, StandardOpenOption}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import scala.util.{Failure, Success, Try}

object ChainLock extends PanelBuilder {

  val stepType = ETLStepType("structure.ChainLock")

  final case class Info(lockName: String = "mylock", chainName: String = "")
  val InfoJson = Info().asJson

  def build(cxt: Context,
            step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step JSON overrides the defaults, so a missing lockName decodes as mylock and a missing
    // chainName as the empty string.
    val json = InfoJson deepMerge step.json
    json.as[Info] match {
      case Right(info) =>
        cxt.buildChain(info.chainName) match {
          case Right(chain) => Right(run(cxt, info, chain))
          case Left(err)    => Left(err)
        }
      case Left(err) => Left(error(step, err))
    }
  }

  def run(cxt: Context, info: Info, chain: BsonFlow)
         (from: Observable[ETLRecord]): Observable[ETLRecord] =
    from flatMap {
      doc =>

      val lockFile = new File(LockDir, info.lockName)
      // A failed create, such as the file already existing, is ignored; only the lock attempt
      // decides whether the chain runs.
      Try { Files.createFile(lockFile.toPath) }

      Observable.fromTask {
        cxt.logT(LogMessage.Info(s"Attempting lock on ${info.lockName}"))
      } flatMap {
        _ =>
        val lockChannel = FileChannel.open(lockFile.toPath, StandardOpenOption.WRITE)
        // tryLock returns null when another process holds the lock, giving None; a lock already
        // held in this JVM throws, giving Failure. Both cases pass the record through with locked
        // set to false.
        Try { Option(lockChannel.tryLock()) } match {
          case Success(Some(lock)) =>
            Observable.fromTask(cxt.logT(LogMessage.Info(s"LockFile ${info.lockName} created"))) flatMap { _ =>
              chain(Observable(doc)) map {
                out => out.updated("locked" -> BsonBoolean(true))
              }
            } guarantee {
              cxt.logT(LogMessage.Info(s"LockFile ${info.lockName} released")) map { _ => lock.release(); lockChannel.close() }
            }
          case Success(None) =>
            lockChannel.close()
            val doc2 = doc.updated("locked" -> BsonBoolean(false))
            Observable.fromTask(cxt.logT(LogMessage.Info(s"LockFile ${info.lockName} already exists")) as doc2)
          case Failure(_) =>
            lockChannel.close()
            val doc2 = doc.updated("locked" -> BsonBoolean(false))
            Observable.fromTask(cxt.logT(LogMessage.Info(s"LockFile ${info.lockName} cannot be created")) as doc2)
        }
      }
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that does not decode falls back to the defaults, so the panel still opens.
    val info = step.json.as[Info].toOption getOrElse Info()
    Helpers.getChainChoices(cxt.user, cxt.chainSetId) map {
      chainChoices =>
      val lockName = PanelItem.text("lockName", "Lock Name", info.lockName)
      val chainName = PanelItem.select("chainName", "Chain Name",
        Json.fromString(info.chainName), chainChoices)
      Panel(List(lockName, chainName))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info] bimap (_.message, info => step.copy(json = info.asJson))
    }

  /** Holds the LockFiles. */
  val LockDir = Files.createTempDirectory("ambience-locks").toFile
}
