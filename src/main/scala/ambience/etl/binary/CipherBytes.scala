package ambience.etl.binary

import ambience.etl.{Builder, ETLRecord}
import ambience.framework.AESCipher
import ambience.framework.AESCipher.Secret
import ambience.framework.SecretsUtil
import monix.eval.Task
import org.bson.{BsonBinary, BsonValue}

/**
 * AES encryption of bytes (ambience.framework.AESCipher) with the step's password. The Simple steps take the
 * password as it is written; the others read it as a secret reference first ("{secret}name" from the secrets store
 * of the running user, "{enc}..." decrypted with the server key).
 */
abstract class CipherBytes(encrypt: Boolean, resolveSecret: Boolean) extends BinaryFieldStep {

  override val valueLabel = Some(if (resolveSecret) "Password ({secret}name or {enc}...)" else "Password")

  override def prepare(cxt: Builder.Context, info: Info): Task[Info] =
    if (resolveSecret) SecretsUtil.prefixDecrypt(cxt.user, info.value, false).map(p => info.copy(value = p))
    else Task.now(info)

  def transform(info: Info, doc: ETLRecord, v: BsonValue) =
    bytes(v).flatMap { data =>
      val secret = Secret(info.value)
      attempt(new BsonBinary(if (encrypt) AESCipher.encrypt(secret, data) else AESCipher.decrypt(secret, data)))
    }
}
