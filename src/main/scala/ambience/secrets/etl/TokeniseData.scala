/*
 * Replaces a field's text by its HMAC token and saves the encrypted value under that token. This
 * is the only token step that writes to the token collection; LookupToken reads it back and
 * DeleteToken removes it.
 */
package ambience.secrets.etl

import ambience.bson.BsonETL
import ambience.etl.{Builder, ETLRecord, ETLStepType}
import com.alvator.arch.Crypt
import com.alvator.codex.CodexFilter.Eq
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/** Replaces a field's value by its token, keeping the value (encrypted) under the token in "Secret-Tokens". */
object TokeniseData extends TokenStep {
  val stepType: ETLStepType = ETLStepType("secrets.TokeniseData")
  val label = "Tokenise field"

  def onValue(cxt: Builder.Context, info: TokenStep.Info, doc: ETLRecord, value: String, token: String): Task[ETLRecord] =
    // The same value under the same secret always yields the same token, so the upsert overwrites
    // one document rather than adding duplicates. The record gets the token only after the write
    // succeeds.
    for {
      cltn <- SecretsCategory.tokenCltnT
      _    <- cltn.upsertOneT(Eq("_id", BsonString(token)), Document("_id" -> token, "secret" -> info.secret,
                "value" -> Crypt.encrypt(value)))
    } yield BsonETL.put(doc, info.field, BsonString(token))
}
