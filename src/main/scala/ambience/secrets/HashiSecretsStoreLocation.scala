/*
 * Stores, reads, lists and deletes secrets in a HashiCorp Vault over HTTP, taking the address,
 * engine path and token from config through Crypt.encPrefixDecrypt on first use. add and update
 * decode a base64 secret from a BSON document and post it under data/<name> as the field "value",
 * while add can instead accept a document that points at an existing entry. Content ids take the
 * form "key.field": get and remove split them at the last dot. all lists keys from the metadata
 * endpoint, and every request sends the token in the X-Vault-Token header.
 */
package ambience.secrets

import java.nio.charset.StandardCharsets
import java.util.Base64
import ambience.arch.*
import ambience.secrets.HashiSecretsStoreLocation.AddInfo
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{Crypt, Elixir, HttpClientRequest, HttpClientResponse, LogMessage, LoggingHelper2}
import com.alvator.codex.CodexUpdate
import com.typesafe.config.Config
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.owasp.encoder.Encode
import scala.util.Try

object HashiSecretsStoreLocation {
  
  /**
   * A non-empty contentId marks a link to an existing vault entry rather than a new secret, so
   * "db.value" links and "" adds.
   */
  final case class AddInfo(name: String, secret: String, contentId: String) {
    def isLink: Boolean = contentId.nonEmpty
  }
  
  /**
   * "addable" wins over "is-addable"; with neither key, getBoolean throws, which the caller below
   * turns into false.
   */
  def getAddable(config: Config): Boolean =
    if (config.hasPath("addable"))
      config.getBoolean("addable")
    else
      config.getBoolean("is-addable")
}

class HashiSecretsStoreLocation(ssConfig: SecretsStoreAPI.SSConfig)
  extends SecretsStore.Location with LoggingHelper2 {
  
  import SecretsStore.*
  
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val AuditComponent: Component = Component("secrets", "hashicorp")
  
  /**
   * Lazy, so a missing key or a failed decryption surfaces at the first request, not at
   * construction.
   */
  lazy val address: String = Crypt.encPrefixDecrypt(ssConfig.config.getString("address"))
  lazy val vault: String = Crypt.encPrefixDecrypt(ssConfig.config.getString("vault"))
  lazy val token: String = Crypt.encPrefixDecrypt(ssConfig.config.getString("token"))
  
  lazy val Headers = Map("X-Vault-Token" -> token)
  
  override def id: LocationId = ssConfig.id
  
  /**
   * A missing or non-boolean setting leaves the location not addable, while a linkable setting
   * that is missing or not a boolean defaults to true.
   */
  val isAddable: Boolean = Try(HashiSecretsStoreLocation.getAddable(ssConfig.config)).toOption.getOrElse(false)
  val isLinkable: Boolean = Try(ssConfig.config.getBoolean("is-linkable")).toOption.getOrElse(true)
  
  /**
   * name, secret and contentId must all be present as strings, but contentId may be empty; a
   * secret that is not valid base64 throws inside the Task and fails it instead of giving a left.
   */
  override def add(doc: Document): TELM[Document] =
    Task {
      (for {
        name      <- doc.get[BsonString]("name").map { s => Crypt.encPrefixDecrypt(s.getValue, false) }
        secret    <- doc.get[BsonString]("secret").map { s => asSecret(s.getValue) }
        contentId <- doc.get[BsonString]("contentId").map { s => s.getValue }
      } yield AddInfo(name, secret, contentId)) match {
        case Some(info) =>
          if (info.isLink)
            linkToVault(doc, info)
          else
            addToVault(doc, info)
        case None       => left(LogMessage.Error("malformed doc"))
      }
    }
  
  def addToVault(doc: Document, info: AddInfo): ELM[Document] = {
    val json = Json.obj("data" -> Json.obj("value" -> Json.fromString(info.secret)))
    // The name is URI-encoded, so characters such as slashes or spaces stay inside one path
    // segment.
    val res = HttpClientRequest.postJson(s"$address/v1/$vault/data/${Encode.forUriComponent(info.name)}", json, Headers)
    if (res.isOk)
      // The plain secret is dropped, and contentId becomes "<name>.value", the form that get and
      // remove split; control is true here and false for links.
      right(doc - "secret" + ("contentId" -> BsonString(s"${info.name}.value")) + ("control" -> BsonBoolean(true)))
    else
      left(LogMessage.Error("Unable to add to vault (" + res.statusCode + " " + res.bodyUtf8 + ")"))
  }
  
  def linkToVault(doc: Document, info: AddInfo): ELM[Document] =
    (info.contentId span { _ != '.' }) match {
      case (_, key) if key.nonEmpty  => right(doc - "secret" + ("control" -> BsonBoolean(false)))
      case _                          => leftError("ContentId does not match Hashicorp ContentId format")
    }
  
  /**
   * The HTTP call runs when all is invoked, not when the Task runs; any exception from it is
   * caught and returned as a left.
   */
  override def all: TELM[List[ContentId]] = {
    log.info("Listing hashi secrets")
    try {
      HttpClientRequest.get(s"$address/v1/$vault/metadata?list=true", headers = Headers) match {
        case res if res.isOk                      =>
          val responseString = new String(res.body, "UTF-8");
          io.circe.parser.parse(responseString) match {
            case Right(json)  =>
              val out =
                // A missing data.keys gives an empty list, and a non-string key becomes
                // ContentId("").
                json.hcursor.downField("data").downField("keys").focus.
                  flatMap { _.asArray.map { _.toList.map { j => ContentId(j.asString.getOrElse("")) } } }.
                  getOrElse(Nil)
              Task(right(out))
            case Left(err)    =>
              Task(left(LogMessage.Error(err.message)))
          }
        case res                                  =>
          Task(left(LogMessage.Error("Failed to list secrets: " + res.statusCode + " - " + res.bodyUtf8)))
      }
    }
    catch {
      case ex: Exception =>
        Task(left(LogMessage.Error("Failed to list secrets: " + ex.toString)))
    }
  }
  
  override def get(id: ContentId): Task[Option[Content]] =
    Task {
      log.info(s"Reading ${id.value}")
      // "a.b.value" reads key "a.b"; an id with no dot, or a field that is missing or not a
      // string, yields None.
      splitAtLastDot(id.value) match {
        case (key, ref) if ref.nonEmpty   =>
          HttpClientRequest.get(s"$address/v1/$vault/data/${Encode.forUriComponent(key)}", headers = Headers)  match {
            case res if res.isOk  =>
              val responseString = new String(res.body, "UTF-8");
              io.circe.parser.parse(responseString) match {
                case Right(json)  =>
                  val hcur = json.hcursor
                  // The split keeps the dot on ref, so "db.value" reads key "db" and field "value"
                  // from the nested data.data object. The value is returned plain, as the other locations give it.
                  hcur.downField("data").downField("data").downField(ref.stripPrefix(".")).focus.
                    flatMap { _.asString.map { v =>  Content(v, None)} }
                    
                case Left(err)    =>
                  log.info(err.message)
                  None
              }
            // A failed read is only logged, so the caller sees None exactly as for a missing
            // field.
            case res              =>
              log.info(s"Failed to read secret from ${id} (" + res.statusCode + " " + res.bodyUtf8 + ")")
              None
          }
        case _                            =>
          log.error("secret record is malformed")
          None
      }
    }
  
  /**
   * "x.y.z" gives ("x.y", ".z") and "x" gives ("x", ""); a trailing dot, as in "x.", gives a ref
   * of "." that counts as non-empty.
   */
  private def splitAtLastDot(s: String): (String, String) = {
    val i = s.lastIndexOf('.')
    if (i < 0) (s, "") else s.splitAt(i)
  }
  
  /**
   * The result is Some(true) on success and Some(false) on an HTTP failure or a malformed id, and
   * never None.
   */
  override def remove(id: ContentId): Task[Option[Boolean]] =
    Task {
      splitAtLastDot(id.value) match {
        case (key, ref) if ref.nonEmpty   =>
          // Only the key before the last dot is in the path, so the whole vault entry is deleted, not
          // just the named field.
          val res = delete(s"$address/v1/$vault/data/${Encode.forUriComponent(key)}", Headers)
          if (res.isOk)
            Some(true)
          else {
              log.info(s"Unable to delete secret ${id} (" + res.statusCode + ")")
              Some(false)
          }
        case _                            =>
          log.error("secret record is malformed")
          Some(false)
      }
    }
  
  import org.apache.hc.client5.{http => ac}
  
  /**
   * Builds a DELETE request with the Apache HttpClient fluent API; a URI that cannot be built is
   * logged and thrown, which fails remove's Task.
   */
  def delete(uriString: String, headers: Map[String, String] = Map.empty): HttpClientResponse = {
    HttpClientRequest.buildURI(uriString) match {
      case Right(uriBuilder) =>
        val request = ac.fluent.Request.delete(uriBuilder.build)
        headers foreach { kv => request.addHeader(kv._1, kv._2) }
        HttpClientRequest.buildResponse(request.execute)
      case Left(msg)         =>
        log(msg)
        throw new RuntimeException("HttpClientRequest get failed: " + msg.msg)
    }
  }
  
  /**
   * Decodes base64 into UTF-8 text, so "aGk=" gives "hi".
   */
  def asSecret(s: String): String =
    new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8)
  
  /**
   * Posts when called, not when the Task runs, and always returns Task.none; a missing name or
   * secret does nothing, and a rejected post is only logged.
   */
  override def update(doc: Document): Task[Option[CodexUpdate]] = {
    (for {
      name      <- doc.get[BsonString]("name").map { s => Crypt.encPrefixDecrypt(s.getValue, false) }
      secret    <- doc.get[BsonString]("secret").map { s => asSecret(s.getValue) }
    } yield (name, secret)) match {
      case Some((name, secret))  =>
        val json = Json.obj("data" -> Json.obj("value" -> Json.fromString(secret)))
        val res = HttpClientRequest.postJson(s"$address/v1/$vault/data/${Encode.forUriComponent(name)}", json, Headers)
        if (res.isOk)
          Task.none
        else {
          log.error("Unable to add to vault (" + res.statusCode + " " + res.bodyUtf8 + ")")
          Task.none
        }
      case None                 => Task.none
    }
  }

}
