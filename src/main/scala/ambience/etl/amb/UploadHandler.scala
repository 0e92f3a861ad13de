/*
 * Decodes uploaded bytes as UTF-8 JSON into an ETLChainSet and stores it through the
 * ChainSetManager obtained from Elixir. When overwrite is set, it first deletes any existing
 * chainset with the same name, and it only adds the new one if that step returns LogMessage.None.
 * Every outcome comes back as a Result carrying the name plus LogMessage.None or an Error.
 * Failures are logged, not raised.
 */
package ambience.etl.amb

import ambience.codex.UploadHelper
import ambience.etl._
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.syntax._
import scala.util.{Failure, Success}

object UploadHandler extends LoggingHelper2 {

  final case class Result(name: String, msg: LogMessage)

  def handleUpload(
      user: User,
      bytes: Array[Byte],
      optName: Option[String],
      overwrite: Boolean
  ): Task[Result] = {
    val chainsetManager = Elixir.get[ChainSetManager]

    ETLChainSet.fromJsonString(new String(bytes, Gravity.UTF_8)) match {
      case Success(chainset) =>
        // An explicit name overrides the one in the JSON, and the set is renamed to match before
        // storing.
        val name         = optName.getOrElse(chainset.name)
        val tPreparation =
          if (overwrite) UploadHelper.handleDeleteBeforeUpload(chainsetManager, user, name)
          else Task.now(LogMessage.None)

        tPreparation.flatMap {
          case LogMessage.None =>
            val set = chainset.copy(name = name)
            chainsetManager
              .add(user, BsonString(name), Document(set.asJson.noSpaces))
              .map {
                case Right(_) =>
                  Result(name, LogMessage.None)
                case Left(msg) =>
                  log(msg)
                  Result(name, Error("Add failed"))
              }
          case msg =>
            log(msg)
            Task.now(Result(name, Error("Overwrite removal failed")))
        }

      case Failure(err) =>
        log.error(s"Cannot decode uploaded file as a chainset: $err")
        // No chainset was decoded, so there is no name to report and the name is left empty.
        Task.now(Result("", Error("Decode failed")))
    }
  }
}
