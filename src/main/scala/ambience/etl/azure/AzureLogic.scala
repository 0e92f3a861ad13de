package ambience
package etl.azure

import ambience.api.Secrets
import ambience.arch._
import ambience.module.UserDB.User
import cats.syntax.either._
import com.azure.storage.blob.{BlobContainerClient, BlobServiceClientBuilder}
import com.alvator.arch.Crypt.encPrefixDecrypt
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import monix.eval.Task

import scala.util.Try

object AzureLogic extends LoggingHelper2 {

  lazy val secretsAPI: Secrets = Elixir.get[Secrets]

  def systemBuilder(b: BlobContainerInfo): TELM[BlobServiceClientBuilder] =
    secretsAPI.getSystemSecret(b.secret).map {
      case Some(encSecret) =>
        // The stored secret is encrypted, so it is decrypted before it reaches the builder.
        val secret = encPrefixDecrypt(encSecret.value)
        Right(b.getBuilder(secret))
      case _               =>
        Left(LogMessage.Error(s"Secret ${b.secret} not available"))
    }

  def userBuilder(user: User, b: BlobContainerInfo): TELM[BlobServiceClientBuilder] =
    // The lookup is per user, so a missing secret's error names that user.
    secretsAPI.getSecret(user, b.secret).map {
      case Some(encSecret) =>
        val secret = encPrefixDecrypt(encSecret.value)
        Right(b.getBuilder(secret))
      case _               =>
        Left(LogMessage.Error(s"Secret ${b.secret} not available to ${user.name}"))
    }

  def client[T](
    b: BlobContainerInfo, builder: BlobServiceClientBuilder
  )(fn: BlobContainerClient => T): ELM[T] = {
    Try {
      val client = builder.buildClient
      val cc     = client.createBlobContainerIfNotExists(b.containerName)
      // Non-fatal exceptions thrown by the container check or by fn become a Left with the exception attached.
      fn(cc)
    }.toEither.leftMap(ex => LogMessage.ErrorEx(s"Azure client exception: $ex", ex))
  }

  def clientT[T](
    b: BlobContainerInfo, builder: BlobServiceClientBuilder
  )(fn: BlobContainerClient => Task[T]): TELM[T] = {
    // Any failure raised by the container check or by the task that fn returns becomes a Left
    // carrying the exception, rather than a failed task.
    Task.defer {
      val client = builder.buildClient
      val cc     = client.createBlobContainerIfNotExists(b.containerName)
      fn(cc)
    }.map(right).onErrorRecover {
      case e => left(LogMessage.ErrorEx(s"Azure client exception: $e", e))
    }
  }

}
