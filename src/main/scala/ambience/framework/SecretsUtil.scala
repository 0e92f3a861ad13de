/*
 * Resolves strings that may refer to a stored secret into plain text, and encrypts or decrypts
 * bytes with a user's named secret. A value starting with "{secret}" is looked up through the
 * Secrets API, either for a user or system-wide, and the stored value is then passed to Crypt's
 * prefix decryption. Any other value goes straight to Crypt. Every lookup first awaits the shared
 * memoized secretsT.
 */
package ambience.framework

import ambience.api.{NoSecrets, Secrets}
import ambience.framework.AESCipher.Secret
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.{Crypt, Elixir, LogMessage, LoggingHelper2}
import monix.eval.Task

import scala.util.Try

object SecretsUtil extends LoggingHelper2 {
  lazy val secretsT: Task[Secrets] =
    Task {
      // Try turns a thrown lookup failure into None.
      Try { Elixir.get[Secrets] }.toOption match {
        case Some(sec) => sec
        case None      => log.warn("Unable to load Secrets API"); NoSecrets
      }
    }.memoize
  //==============
  val SecretPrefix = "{secret}"
  //==============
  def prefixDecrypt(user: User, s: String, allowFile: Boolean): Task[String] =
    // For example, "{secret}db" is looked up under the name "db", while "db" with no prefix goes
    // to Crypt as is.
    if (s.startsWith(SecretPrefix))
      secretPrefixDecrypt(user, s, allowFile)
    else
      encPrefixDecrypt(s, allowFile)
  //--------------
  def systemPrefixDecrypt(s: String, allowFile: Boolean): Task[String] =
    if (s.startsWith(SecretPrefix))
      systemSecretPrefixDecrypt(s, allowFile)
    else
      encPrefixDecrypt(s, allowFile)
  //--------------
  def secretPrefixDecrypt(user: User, s: String, allowFile: Boolean): Task[String] =
    for {
      secrets <- secretsT
      value   <- secrets.getSecret(user, s.stripPrefix(SecretPrefix))
    } yield
      value match {
        case Some(enc) => Crypt.encPrefixDecrypt(enc.value, allowFile)
        // A missing secret is logged, and the original prefixed string is returned without failing
        // the Task.
        case None      => log.error(s"Can't locate secret $s for user ${user.name}"); s
      }
  //--------------
  def systemSecretPrefixDecrypt(s: String, allowFile: Boolean): Task[String] =
    for {
      secrets <- secretsT
      value   <- secrets.getSystemSecret(s.stripPrefix(SecretPrefix))
    } yield
      value match {
        case Some(enc) => Crypt.encPrefixDecrypt(enc.value, allowFile)
        // Uses the same fallback as the user case: the miss is logged and the input is returned
        // unchanged.
        case None      => log.error(s"Can't locate system secret $s"); s
      }
  //--------------
  def encPrefixDecrypt(s: String, allowFile: Boolean): Task[String] =
    // Task.eval defers the call until the Task runs, so a Crypt exception fails the Task
    // rather than being thrown here.
    Task.eval(Crypt.encPrefixDecrypt(s, allowFile))
  //--------------
  def encryptWithSecret(user: User, secret: String, data: Array[Byte]): Task[Either[LogMessage, Array[Byte]]] =
    for {
      secrets <- secretsT
      value   <- secrets.getSecret(user, secret)
    } yield
      value match {
        // Unlike the prefix methods, a missing secret gives Left with an Error instead of
        // returning the input.
        case None              => Left(Error(s"Secret $secret not available"))
        case Some(secretValue) => Right(AESCipher.encrypt(Secret(secretValue.value), data))
      }
  //--------------
  def decryptWithSecret(user: User, secret: String, data: Array[Byte]): Task[Either[LogMessage, Array[Byte]]] =
    for {
      secrets <- secretsT
      value   <- secrets.getSecret(user, secret)
    } yield
      value match {
        case None              => Left(Error(s"Secret $secret not available"))
        // The stored value is wrapped as an AESCipher Secret and used to decrypt the bytes.
        case Some(secretValue) => Right(AESCipher.decrypt(Secret(secretValue.value), data))
      }
}
