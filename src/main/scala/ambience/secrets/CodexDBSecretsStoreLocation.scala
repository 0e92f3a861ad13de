/*
 * Keeps secrets as documents in a collection whose name comes from the location's config,
 * re-encrypting on write and decrypting on read. add and update take a Base64 secret field, decode
 * it as UTF-8 text and store it encrypted. get finds a document by name and returns the decrypted
 * secret with its optional cacheSecs. The database and collection Task are resolved lazily, on
 * first use.
 */
package ambience.secrets

import ambience.arch.TELM
import ambience.secrets.SecretsStoreAPI.SSConfig
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexUpdate.Set
import com.alvator.codex.{CodexCollection, CodexDB, CodexUpdate}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.arch.right
import ambience.secrets.SecretsStore.{Content, ContentId, LocationId}
import com.alvator.arch.Crypt.{encrypt, encPrefixDecrypt}
import com.alvator.arch.{Elixir, LoggingHelper2}

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64.getDecoder

class CodexDBSecretsStoreLocation(ssConfig: SSConfig) extends SecretsStore.Location with LoggingHelper2 {
  lazy val codexdb: CodexDB = Elixir.get[CodexDB]
  /**
   * Monix Tasks are not memoized, so each get that flatMaps on this re-runs getCodexCollection for
   * the configured collection name.
   */
  lazy val cltnT: Task[CodexCollection] = codexdb.getCodexCollection(ssConfig.config.getString("collection"))

  val isAddable: Boolean  = true
  val isLinkable: Boolean = false

  override def id: LocationId = ssConfig.id

  override def add(doc: Document): TELM[Document] = Task.now(right(doc.updated("secret" ->
    (doc.get[BsonString]("secret") map asSecret))))

  override def all: TELM[List[ContentId]] = Task(right(Nil))

  override def get(id: ContentId): Task[Option[Content]] = cltnT.flatMap(coll =>
    coll.findO(Eq("name", BsonString(id.value))).firstOptionL) map {
    // A document whose secret is missing or not a string is logged as malformed and gives None,
    // the same result as no match.
    case Some(doc) => doc.get[BsonString]("secret").map(_.getValue) match {
      case Some(str) =>
        val cacheVal = doc.get[BsonInt64]("cacheSecs").map(_.getValue)
        Some(Content(encPrefixDecrypt(str), cacheVal))
      case _ =>
        log.error(s"secret $id is malformed")
        None
    }
    case _ =>
      log.info("Unable to find secret in mongo")
      None
  }

  override def remove(id: ContentId): Task[Option[Boolean]] = Task.now(Some(true))

  // Base64-decodes the value, strips any existing encryption and re-encrypts it
  def asSecret(bson: BsonString): BsonString = {
    val raw = getDecoder.decode(bson.getValue)
    BsonString(encrypt(encPrefixDecrypt(new String(raw, UTF_8), false)))
  }

  override def update(doc: Document): Task[Option[CodexUpdate]] =
    // Gives None when doc has no string secret, so no Set is produced.
    Task.now(doc.get[BsonString]("secret") map (s => Set("secret", asSecret(s))))
}
