/*
 * Turns each incoming record into a new identity in the identity collection and emits the record
 * annotated with the outcome. build hands back run, which checks the caller's mod-identity
 * privilege once and only then starts processing records. For each record, run validates the name
 * and email, hashes a freshly generated random password, and inserts the identity through
 * addIdentity. addIdentity writes an audit entry for each insert outcome. Only a successful insert
 * leads to sendEmail mailing the plain password. Bad input and failed inserts become records with
 * success false and an error text, not stream errors.
 */
package ambience
package etl
package amb

import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.alvator.api.AuditAPI.{ AuditAppender, AuditMessage, Component, Failure, Success }
import com.alvator.identity.UserManagement
import com.alvator.identity.HashedString
import com.alvator.mail.MailAPI.Mail
import com.alvator.mail.MailSender
import com.mongodb.MongoWriteException

import com.typesafe.config.Config

import monix.eval._
import monix.reactive._

import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Build step that adds identities to Ambience.
 */
object AddIdentity extends Builder {
  import PrivilegeHelper._

  val stepType = ETLStepType("amb.AddIdentity")

  /**
   * UserIdAllow accepts ASCII letters in either case, anything Char.isDigit accepts, and the
   * characters - _ . @ and space, so "J.Doe@site" passes while "jö" fails.
   */
  val UserIdExtras = "-_.@ ".toSet
  val Letters: Char => Boolean = ("abcdefghijklmnopqrstuvwxyz" contains _.toLower)
  val UserIdAllow: Char => Boolean = c => Letters(c) || c.isDigit || (UserIdExtras contains c)
  
  lazy val auditAppender  = Elixir.get[AuditAppender]
  lazy val auditComponent = Component("etl", stepType)

  lazy val config = Elixir.get[Config]
  /**
   * Read lazily, the first time asDoc builds a document, so that config key is only needed once an
   * identity is actually inserted.
   */
  lazy val MandatoryChangePasswordOnAdd =
    config.getBoolean("elixir.identity.on-add.changePassword")

  lazy val CreationMessage = EmailMessage(
      config.getString("elixir.simple-identity.email.add-account")
    )
  lazy val Subject = config.getString("elixir.simple-identity.email.subject")

  final case class EmailMessage(value: String)  extends AnyVal
  final case class InsertResult(success: Boolean, doc: ETLRecord)

  final case class Identity(name: String,
                            email: String,
                            enabled: Boolean,
                            password: HashedString) {
    /**
     * lastPasswordChange is stamped with the clock at each call, so calling asDoc twice gives
     * documents with different times.
     */
    def asDoc: Document = Document(
      "name"     -> name,
      "email"    -> email,
      "enabled"  -> enabled,
      "password" -> password.value,
      "changePassword"     -> MandatoryChangePasswordOnAdd,
      "lastPasswordChange" -> BsonDateTime(System.currentTimeMillis)
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(run(cxt)(_))

  //
  // Helper functions
  //

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = 
    // The privilege Task runs once, before the first record is pulled. When it yields false, every
    // record is emitted with "Insufficient privileges" and nothing is inserted.
    Observable.fromTask(hasModIdentity(cxt)).flatMap(ok =>
      from.flatMap(doc =>
        if (ok) Observable.fromTask(run(cxt, doc)) else Observable(withStatus(doc, Left("Insufficient privileges")))
      )
    )
  
  /**
   * Only the success flag plus identityId, or the success flag plus error, are added; the other
   * fields of the input record are kept.
   */
  def withStatus(doc: ETLRecord, error: Either[String, BsonObjectId]): ETLRecord =
    error match {
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(id) => doc.updated("success" -> true,  "identityId" -> id)
    }

  def hasModIdentity(cxt: Builder.Context): Task[Boolean] = 
    withPrivilege(cxt, "mod-identity").map(_.isDefined)

  def run(cxt: Builder.Context, doc: ETLRecord): Task[ETLRecord] = {

    // The password and salt are generated before validation, so a record that fails validation
    // still pays for the hashing.
    val pass = UserManagement.buildRandomPassword
    val oid  = BsonObjectId()
    // The new object id's hex string is used as the salt for the password hash
    val encPass = UserManagement.encrypt(oid.getValue.toHexString, pass)

    val eDoc = for {
      name       <- doc.get[BsonString]("name").map(_.getValue.trim).toRight("Missing name")
      // Runs on the trimmed name, so "   " becomes "" and fails with "Empty name string".
      _          <- validateName(name)
      email      <- doc.get[BsonString]("email").map(_.getValue.trim).toRight("Missing email")
      // When there is no usable enabled value, forall on None gives true, so the identity is
      // created enabled.
      enabled    <- Right(doc.get[BsonBoolean]("enabled").forall(_.getValue))
    } yield Identity(name, email, enabled, HashedString(encPass))

    eDoc match {
      case Right(user) => 
        for { result <- addIdentity(cxt, doc, user)
              // The email goes out only after the insert reports success, carrying the unhashed
              // password; Task defers sending until this step runs.
              _      <- if (result.success) Task(sendEmail(CreationMessage, user.name, user.email, pass)) else Task.unit }
        yield result.doc
      case Left(msg) => Task.now(withStatus(doc, Left(msg)))
    }
  }

  def trim(s: BsonString): BsonString = BsonString(s.getValue.trim)

  def validateName(text: String): Either[String, Unit] = 
    if (text.isEmpty) Left("Empty name string")
    else if (text.forall(UserIdAllow)) Right(())
    else Left("Invalid character in name")

  def addIdentity(cxt: Builder.Context, doc: ETLRecord, identity: Identity): Task[InsertResult] =
    for {
      collection <- AmbienceCategory.identityCollectionT
      reply      <- collection.insertOneT(identity.asDoc)
                      .map { result =>
                        // An inserted id that is missing or not a BsonObjectId is treated as a
                        // failed insert.
                        result.getInsertedId match {
                          case Some(id: BsonObjectId) =>
                            logSuccess(cxt, withStatus(doc, Right(id)), id)
                          case _ => 
                            logFailure(cxt, withStatus(doc, Left("Insert failed")))
                        }
                      }
                      .onErrorRecover {
                        // E11000 is MongoDB's duplicate-key error code, found by searching the
                        // exception text, so a taken name yields a specific message.
                        case ex: MongoWriteException if ex.toString contains "E11000" =>
                          logFailure(cxt, withStatus(doc, Left("Insert failed: Name already exists")))
                        case ex =>
                          logFailure(cxt, withStatus(doc, Left(s"Insert failed: $ex")))
                      }
    } yield reply

  def sendEmail(msg: EmailMessage, name: String, email: String, pass: String) = {
    // These settings are read on every send, not cached like Subject.
    val ClientIdentityLandingPage = config.getString("elixir.simple-identity.client-landing-page")
    val ClientIdentityTitle = config.getString("elixir.simple-identity.client-title") 
    val lookup = Map(
      "landingPage" -> ClientIdentityLandingPage,
      "toolTitle"   -> ClientIdentityTitle,
      "name"        -> name,
      "email"       -> email,
      "password"    -> pass,
    )
  
    // lookup.lift turns the map into a key lookup that returns None for unknown placeholders.
    val body = Template(msg.value).substitute(lookup.lift)
    val mail = Mail(List(email), subject = Subject, body = body)

    Elixir.get[MailSender].send(mail)
  }

  def logSuccess(cxt: Builder.Context, doc: ETLRecord, id: BsonObjectId): InsertResult = {
    // The audit info is the record's name, or "" if it has none.
    val info  = doc.get[BsonString]("name").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Success(id.getValue.toHexString, "Added", Some(info))))
    InsertResult(true, doc)
  }

  def logFailure(cxt: Builder.Context, doc: ETLRecord): InsertResult = {
    val name  = doc.get[BsonString]("name").map(_.getValue).getOrElse("")
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    // With name "bob" and error "Insert failed", info becomes "bob: Insert failed".
    val info  = s"$name: $error"
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Failure("", "Add", Some(info))))
    InsertResult(false, doc)
  }
}
