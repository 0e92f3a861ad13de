package ambience.secrets.etl

import ambience.etl.{Builder, ETLRecord, ETLStepType}
import com.alvator.codex.CodexFilter.{And, Eq}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/** Forgets the value the token in a field stands for; the record passes on unchanged. */
object DeleteToken extends TokenStep {
  val stepType: ETLStepType = ETLStepType("secrets.DeleteToken")
  val label = "Delete the token in field"

  def onValue(cxt: Builder.Context, info: TokenStep.Info, doc: ETLRecord, token: String, hashed: String): Task[ETLRecord] =
    SecretsCategory.tokenCltnT
      .flatMap(_.deleteOneT(And(Eq("_id", BsonString(token)), Eq("secret", BsonString(info.secret)))))
      .as(doc)
}
