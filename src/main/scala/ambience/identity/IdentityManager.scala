/*
 * Manages identity records in the module's collection on top of DocumentManager, and starts its
 * initialisation in the background when constructed. Listing returns every document that has a
 * name, sorted by name, as a JSON array with the password removed and any TOTP secret replaced by
 * a boolean flag. Adding checks name and email, stores a random password encrypted with the new
 * id, and emails the plain password after the insert. Updating writes only name, email and
 * enabled.
 */
package ambience
package identity

import ambience.codex.DocumentManager
import DocumentManager.exists
import com.alvator.api.AuditAPI.{ AuditAppender, Component }
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{ Error, ErrorEx }
import com.alvator.codex.{ CodexCollection, CodexFilter, CodexFindOptions, CodexUpdate }
import CodexFilter.{ And, Eq }
import CodexUpdate.{ Combine, Set }
import com.alvator.identity.UserManagement.{ buildRandomPassword, encrypt }
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{ BsonBoolean, BsonDateTime, BsonObjectId, BsonString, BsonValue }
import org.mongodb.scala.bson.collection.immutable.Document

import SecretHandler.SecretField
import SimpleIdentityModule.CreationMessage

class IdentityManager(sim: SimpleIdentityModule)
  extends DocumentManager with LoggingHelper2 {

  implicit lazy val scheduler: Scheduler = Scheduler.global

  lazy val cltnT = sim.identitiesT

  lazy val uniqueKey = "name"

  // start initialisation in the background as soon as the manager is created
  init().runToFuture

  def auditAppender: AuditAppender = sim.auditAppender

  def auditComponent: Component = sim.auditComponent

  //-----------------------------------------------------------------------

  override def get(): Task[Json] = cltnT.flatMap { c =>
    c.findO(
      exists(uniqueKey),
      CodexFindOptions.sorts(CodexFindOptions.Ascending(uniqueKey))
    ).toListL map { reply =>
      // Each document is serialised on its own and joined into one array text, then parsed once;
      // if parsing fails, the error is logged and an empty array is returned instead of a failed
      // Task.
      parse(reply map fixTotp map (_.toJson()) mkString ("[", ",", "]")) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) => json
      }
    }
  }

  def fixTotp(doc: Document): Document = {
    // Adjust the response for the UI
    // If a TOTP secret exists, set a totp flag, otherwise unset it.
    // Discard the password

    (doc.get[BsonString](SecretField) match {
      // A document holding a secret gains totp=true and loses the secret; one without a secret
      // gains totp=false; either way the password is dropped.
      case Some(totp) => (doc - SecretField) + ("totp" -> BsonBoolean(true))
      case None => doc + ("totp" -> BsonBoolean(false))
    }) - "password"
  }

  override protected def add(key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    //  generate an initial random password
    //  encrypt it
    //  save it along with other attributes

    val name = doc.get[BsonString]("name").map(_.getValue.trim).getOrElse("")
    val email = doc.get[BsonString]("email").map(_.getValue.trim).getOrElse("")

    if (name.isEmpty) Task.now(Left(Error("Name required")))
    else if (email.isEmpty) Task.now(Left(Error("Email address required")))
    else {
      val pass = buildRandomPassword
      val oid = BsonObjectId()
      // The hex of the freshly generated id is passed to encrypt, so this same oid must be the one
      // stored as _id below.
      val encPass = encrypt(oid.getValue.toHexString, pass)

      val updatedDoc = doc.updated(
        "_id" -> oid,
        "password" -> BsonString(encPass),
        "changePassword" -> BsonBoolean(sim.mandatoryChangePasswordOnAdd),
        "lastPasswordChange" -> new BsonDateTime(System.currentTimeMillis)
      )

      log info s"inserting $key"
      cltnT flatMap (_ insertOneT updatedDoc map { _ =>
        // The email runs detached on the global scheduler only after the insert succeeds; its
        // outcome never affects the returned Right, and this is the only place the plain password
        // leaves.
        Task(sim.sendEmail(CreationMessage, name, email, pass)).runToFuture(Scheduler.global)
        Right(updatedDoc)
      } onErrorHandle { ex =>
        Left(ErrorEx("Add failed", ex))
      })
    }
  }

  override protected def update(id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] = {
    // we only allow a specific set of values to be updated
    // specifically, we do not allow password to be updated here

    log info s"updating $key"

    // Only a document with this _id that also has a name field is updated.
    val filter  = And(Eq("_id", id), exists(uniqueKey))
    // Absent fields are not left unchanged: a missing name or email becomes an empty string, and a
    // missing enabled becomes false.
    val setName = Set("name", doc.getOrElse("name", BsonString("")))
    val setEmail = Set("email", doc.getOrElse("email", BsonString("")))
    val setEnabled = Set("enabled", doc.getOrElse("enabled", BsonBoolean(false)))
    val updates = Combine(setName, setEmail, setEnabled)

    cltnT flatMap (_.updateOneT(filter, updates) map (_ => LogMessage.None) onErrorHandle
      (ex => ErrorEx("Update failed", ex)))
  }
}
