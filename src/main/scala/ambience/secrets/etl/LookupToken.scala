/*
 * Restores the values that TokeniseData replaced by tokens. The field's text is looked up as a
 * token among the saved tokens of the same secret. A hit writes the decrypted value back into the
 * field; a miss leaves the record to cxt.logRecord with a warning.
 */
package ambience.secrets.etl

import ambience.bson.BsonETL
import ambience.etl.{Builder, ETLRecord, ETLStepType}
import com.alvator.arch.{Crypt, LogMessage}
import com.alvator.codex.CodexFilter.{And, Eq}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/** Puts back the value a token (made by TokeniseData with the same secret) stands for. */
object LookupToken extends TokenStep {
  val stepType: ETLStepType = ETLStepType("secrets.LookupToken")
  val label = "Look up the token in field"

  /**
   * Here `token` is the field's own text, which TokeniseData stored as the _id. Both _id and
   * secret name must match, so a token made under another secret is reported as unknown.
   */
  def onValue(cxt: Builder.Context, info: TokenStep.Info, doc: ETLRecord, token: String, hashed: String): Task[ETLRecord] =
    SecretsCategory.tokenCltnT
      .flatMap(_.findOneO(And(Eq("_id", BsonString(token)), Eq("secret", BsonString(info.secret)))).firstOptionL)
      .flatMap(_.flatMap(_.get[BsonString]("value")) match {
        case Some(v) => Task.now(BsonETL.put(doc, info.field, BsonString(Crypt.decrypt(v.getValue))))
        case None    => cxt.logRecord(doc, LogMessage.Warn(s"Unknown token in field ${info.field}"))
      })
}
