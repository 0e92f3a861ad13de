package ambience.util

import com.alvator.arch.Elixir
import com.alvator.bson.BsonToJson
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexIndex}
import io.circe.syntax.*
import io.circe.{Decoder, Encoder}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Values kept for durationMs under string keys, in the CodexDB collection of the given name, so that every server
 * of the system sees them. An entry is gone once its time is up.
 */
class SharedCache[T: Encoder: Decoder] private (cltn: CodexCollection, durationMs: Long) {

  private def byKey(key: String) = CodexFilter.Eq("_id", BsonString(key))

  def put(key: String, value: T): Task[Unit] =
    cltn.upsertOneT(byKey(key), Document(
      "_id"      -> BsonString(key),
      "value"    -> BsonToJson.fromJson(value.asJson),
      "expireAt" -> BsonDateTime(System.currentTimeMillis + durationMs))).void

  def get(key: String): Task[Option[T]] =
    cltn.findOneO(CodexFilter.And(byKey(key), CodexFilter.Gt("expireAt", BsonDateTime(System.currentTimeMillis))))
      .firstOptionL
      .map(_.flatMap(doc => doc.get("value").flatMap(BsonToJson.toJson)).flatMap(_.as[T].toOption))

  def remove(key: String): Task[Unit] = cltn.deleteOneT(byKey(key)).void
}

object SharedCache {
  def apply[T: Encoder: Decoder](name: String, durationMs: Long): Task[SharedCache[T]] =
    for {
      cltn <- Task.defer(Elixir.get[CodexDB].getCodexCollection(name))
      _    <- cltn.createIndexT(CodexIndex.ExpireAt("expireAt"))
    } yield new SharedCache[T](cltn, durationMs)
}
