/*
 * Stores binary content encrypted in an S3-backed location by wrapping an
 * AWSS3BinaryStoreLocation. Add reads the bytes fully, AES-encrypts them and hands the copy to the
 * base; get reverses this on the way out. Listing, metadata and removal pass straight through, so
 * ids and metadata refer to the encrypted objects. The AES key comes from the config's
 * encryptionKey, or else from the system secret named by secretName.
 */
package ambience.framework

import scala.util.Try
import BinaryStoreAPI.BSConfig
import ambience.api.BinaryStore.{ContentId, Content, LocationId}
import ambience.api.BinaryStore
import ambience.api.Secrets
import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.{Crypt, DataBytes, FullDataBytes, LoggingHelper2}
import com.alvator.arch.Elixir
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

class AWSS3EncBinaryStoreLocation(bsConfig: BSConfig) extends BinaryStore.Location with LoggingHelper2 {
  val base = new AWSS3BinaryStoreLocation(bsConfig)

  val maxSize: Long = bsConfig.config.getMemorySize("maxSize").toBytes

  val optEncryptionKey: Option[AESCipher.Secret] =
    // If reading or decrypting the configured value fails, this is None and the secret is used
    // instead.
    Try(AESCipher.Secret(Crypt.encPrefixDecrypt(bsConfig.config.getString("encryptionKey")))).toOption
  val optSecret: Option[String] =
    Try(bsConfig.config.getString("secretName")).toOption

  // The key is taken from the config directly, or else looked up from the named system secret.
  val encryptionKeyT: Task[AESCipher.Secret] = optEncryptionKey match {
    case Some(encKey) =>
      Task.now(encKey)
    case None         =>
      optSecret match {
        case Some(secretName) =>
          for {
            opts   <- secretsAPI.getSystemSecret(secretName)
            s      <- Task(opts.getOrElse(throw new RuntimeException(s"Secret $secretName not found")))
            key    <- Task(AESCipher.Secret(Crypt.encPrefixDecrypt(s.value)))
          }
          yield key
        case None             =>
          // This is thrown while the val is built, so construction fails when neither setting is
          // present.
          throw new RuntimeException(s"No encryptionSecret defined")
      }
  }

  /**
   * This is lazy because encryptionKeyT, defined above, calls it during construction, and a plain
   * val would still be null then.
   */
  lazy val secretsAPI: Secrets = Elixir.get[Secrets]

  def id: LocationId = bsConfig.id

  def description: String = base.description

  def add(content: Content): Task[ContentId] =
    for {
      full  <- DataBytes.toFullT(content.bytes)
      enc   <- encrypt(full)
      cid   <- base.add(content.copy(bytes = enc))
    }
    yield cid

  def all: Observable[ContentId] = base.all

  def get(id: ContentId): Task[Option[Content]] =
    (
      for {
        content <- OptionT(base.get(id))
        // Reading the full bytes never gives None, so only a missing object ends the chain with
        // None.
        full    <- OptionT(DataBytes.toFullT(content.bytes).map(_.some))
        dec     <- OptionT(decrypt(full).map(Option(_)))
      }
      yield content.copy(bytes = dec)
    )
    .value

  def getMetadata(id: ContentId): Task[Option[Json]] =
    base.getMetadata(id)

  def remove(id: ContentId): Task[Unit] =
    base.remove(id)

  def encrypt(full: FullDataBytes): Task[FullDataBytes] =
    for {
      key <- encryptionKeyT
    }
    yield
      FullDataBytes(AESCipher.encrypt(key, full.bytes))

  /**
   * With a secret-based key, each call runs the secret lookup again, since the Task is not
   * memoized.
   */
  def decrypt(full: FullDataBytes): Task[FullDataBytes] =
    for {
      key <- encryptionKeyT
    }
    yield
      FullDataBytes(AESCipher.decrypt(key, full.bytes))
}
