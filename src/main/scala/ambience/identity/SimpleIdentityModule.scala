/*
 * Keeps user identities in a Codex collection and serves the routes that manage them. When the
 * module is built, it starts a background task that adds an initial user if the collection is
 * empty, registers the identity API and builds the document and bulk routes. `authRoute` groups
 * the client code, upload, password-reset, TOTP-reset, bulk and document routes for one user. Both
 * resets read the memoized collection task, change one document and return a `LogMessage` that is
 * passed to `toResponse`. A password reset also emails the new password, using message and subject
 * templates that the companion object reads lazily from the registered `Config`.
 */
package ambience.identity

import ambience.api.Identity
import ambience.codex.{BulkRoute, DocumentRoute}
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper._
import ambience.identity.IdentityModel.{ResetUserPasswordFailed, ResetUserPasswordOk}
import ambience.identity.SecretHandler.SecretField
import ambience.identity.SimpleIdentityModule._
import ambience.module.UserDB.User
import ambience.module.{Module, ProjectConfig, RouteHelper}
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.param.Template
import com.alvator.arch.{Clock, Crypt, Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexUpdate}
import com.alvator.gravity.{Gravity, GravityRequest, GravityRoute, GravitySystem}
import com.alvator.identity.UserManagement
import com.alvator.mail.MailAPI.Mail
import com.alvator.mail.MailSender
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, WebReply}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonDocument
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonObjectId, BsonString}

import scala.util.Try

class SimpleIdentityModule(config            : Config,
                           projectConfig     : ProjectConfig,
                           val clock         : Clock,
                           webReply          : WebReply,
                           val codexDB       : CodexDB,
                           val auditAppender : AuditAppender) extends Module with LoggingHelper2 {

  /**
   * Runs the startup seeding task and the `Task` values built by the routes.
   */
  implicit val exeCxt: Scheduler = Scheduler.global

  val id             : String        = "identity"
  val name           : String        = "Identities"
  val url            : String        = "identity/index.html"
  val auditComponent : Component     = Component("simple-identity", "main")

  /**
   * Typesafe `getString` throws when the key is missing, so construction fails unless this and the
   * other config keys are present.
   */
  val userDBName : String = config.getString("elixir.simple-identity.userdb")
  
  // Force change on password add
  val mandatoryChangePasswordOnAdd  : Boolean = {
    config.getBoolean("elixir.identity.on-add.changePassword")
  }

  /**
   * Passed to `ResetPasswordUtil.run` on every reset, so it decides whether a reset user must
   * change the password.
   */
  val mandatoryChangePasswordOnReset  : Boolean = {
    config.getBoolean("elixir.identity.on-reset.changePassword")
  }

  log.info("SimpleIdentity running")

  /**
   * `memoize` looks up the collection once and shares the result with every later use; a failed
   * lookup is cached the same way and repeated for each caller.
   */
  val identitiesT : Task[CodexCollection] = codexDB.getCodexCollection(userDBName).memoize

  // Fire-and-forget: construction does not wait for seeding, and errors go to the scheduler's
  // reporter, not to the caller.
  setupIdentity().runAsyncAndForget

  Elixir.registerInstance[Identity](new IdentityAPI(this))
  
  val identityManager = new IdentityManager(this)

  /**
   * The imported `routes` function is appended after the fixed routes in `authRoute`.
   */
  val docRoute = new DocumentRoute(identityManager, "mod-identity")
  import docRoute.routes
  
  /**
   * `$$` escapes string interpolation, so the template keeps literal `${...}` placeholders for
   * `Template` to fill later.
   */
  val JSLogic: Template = Template{s"""
      elx = {};
      |elx.i18n = $${i18n:ui,identity};
      |elx.parameters = $${elx-parameters};
      |$$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin}

  /**
   * Role, workgroup and download actions answer not-found, and the read and write filters let
   * every user reach all documents.
   */
  lazy val bulkRoute = new BulkRoute(id, identitiesT) {

    override def setRoles(user: User): Gravity.Handler = Gravity.NotFoundHandler

    override def setWorkgroups(user: User): Gravity.Handler = Gravity.NotFoundHandler

    override def download(user: User): Gravity.Handler = Gravity.NotFoundHandler

    override def userReadAccessFilter(user: User): CodexFilter = CodexFilter.All
    override def userWriteAccessFilter(user: User): CodexFilter = CodexFilter.All

    override def buildIdFilter(ids: Set[String]): CodexFilter = {
      // Ids that do not parse as ObjectIds are dropped. For example, `Set("abc", <valid 24-hex
      // id>)` gives an `In` filter with one id, and all-invalid input gives an empty set.
      CodexFilter.In("_id", ids.flatMap(s => Try(BsonObjectId(s)).toOption))
    }
  }

  lazy val uploadHandler: UploadHandler = new UploadHandler(this)

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript: String = "js/elx-simple-identity-client-fastopt.js"
    def WebRootDir: java.io.File = projectConfig.WebRootDir
  }

  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * Forcing this lazy val also forces `codeLoader`, and that single loader is reused by every
   * later call.
   */
  lazy val indexHtml: User => Gravity.Handler = {
    val loader = codeLoader
    (user: User) => RouteHelper.buildIndexHtml(loader, "simple-identity", user)
  }
  
  val route: Gravity.Handler = RouteHelper.withModUser(id) {
    (user: User) => authRoute(user)
  }

  /**
   * Adds a document only when the count is zero, so a non-empty collection is left alone.
   */
  def setupIdentity(): Task[Unit] = {
    identitiesT.flatMap { identities =>
      identities.countDocumentsT().flatMap { count =>
        if (count == 0) {
          val name           = config.getString("ambience.initial-user.name")
          // The config value is decrypted by `encPrefixDecrypt` before it is hashed.
          val passwordString = Crypt.encPrefixDecrypt(config.getString("ambience.initial-user.password"))

          log.info(s"No identities found, so setting up default identity $name")

          val id: BsonObjectId  = BsonObjectId()
          // The hash is keyed on the new id's hex string, so the id must be generated before
          // hashing.
          val password = UserManagement.encrypt(id.getValue.toHexString, passwordString)
          log.info(s"User $name id=${id.getValue.toHexString}")

          val doc: BsonDocument = new BsonDocument()
          doc.append("_id",                id)
          doc.append("name",               BsonString(name))
          doc.append("email",              BsonString("changeme@example.com"))
          doc.append("enabled",            BsonBoolean(true))
          doc.append("password",           BsonString(password))
          doc.append("changePassword",     BsonBoolean(false))
          doc.append("lastPasswordChange", BsonDateTime(System.currentTimeMillis()))
          identities.insertOneT(org.mongodb.scala.bson.Document(doc)).map(_ => ())
        } else Task.unit
      }
    }
  }

  /**
   * Needs a form item `file` of type `FileUploadItem`; any other shape returns 400. The upload
   * handler is given the current names so it can compare them with the names in the upload.
   */
  def uploadRoute(user: User): Gravity.Handler = { (request: GravityRequest) =>
    request.formItems.get("file") match {
      case Some(file: Gravity.FileUploadItem) =>
        for {
          _             <- Task{log.info(s"identities upload by ${user.name}")}
          bytes         <- file.data.bytesT
          existingNames <- getExistingNamesT
          reply         <- uploadHandler.handleUpload(user, bytes, existingNames)
        } yield {
          reply
        }
      case _ => Gravity.BadRequestResponseT
    }
  }

  /**
   * Loads every document. Documents without a string `name` are skipped, and repeated names
   * collapse into one set entry.
   */
  def getExistingNamesT: Task[Set[String]] = {
    for {
      identities <- identitiesT
      docs       <- identities.findO().toListL
    } yield {
      (for {
        doc  <- docs
        name <- doc.get[BsonString]("name")
      } yield {
        name.getValue
      }).toSet
    }
  }

  def authRoute(user: User): Gravity.Handler =
    GravitySystem.fromRoutes(
      List(
        codeLoader.route,
        GravityRoute.path("index.html") { indexHtml(user) },
        GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js") {
          // Resolves the module user again inside this route instead of using the outer `user`.
          RouteHelper.withModUser(id) {
            (user: User) => ElxFrameJs(codeLoader, JSLogic)(user)
          }
        },
        GravityRoute.pathOnly(Gravity.POST, "upload") { uploadRoute(user) },
        GravityRoute.pathPrefix("password-reset") { passwordReset(user) },
        GravityRoute.pathPrefix("totp-reset") { totpReset(user) },
        GravityRoute.pathPrefix("bulk") { bulkRoute.handler }
      ) ++ routes(user)
    )

  /**
   * The first path segment must parse as an ObjectId, so `password-reset/<24-hex id>` resets that
   * user. Anything else logs a warning and returns 400.
   */
  def passwordReset(user: User): Gravity.Handler = { (request: GravityRequest) =>
      request.seg1 { (userId: Gravity.Segment) =>
        Try {
          BsonObjectId(userId.value)
        }.toOption match {
          case Some(objId) => resetPassword(objId).map(toResponse)
          case None =>
            log.warn(s"Bad objectId $userId for password-reset")
            Gravity.BadRequestResponseT
        }
      }
  }

  def totpReset(user: User): Gravity.Handler = { (request: GravityRequest) =>
    request.seg1 { (userId: Gravity.Segment) =>
      Try {
        BsonObjectId(userId.value)
      }.toOption match {
        // `user` is passed along only so the log line can name who asked for the reset.
        case Some(objId) => resetTotp(user, objId).map(toResponse)
        case None =>
          log.warn(s"Bad objectId $userId for totp-reset")
          Gravity.BadRequestResponseT
      }
    }
  }

  def resetPassword(oid: BsonObjectId): Task[LogMessage] = {
    for {
      _          <- Task{ log.info(s"Reset password for userId: ${oid.getValue.toHexString}")}
      identities <- identitiesT
      // The outcome becomes either the result of sending the email, which carries the new
      // password, or an error `LogMessage` with the reason.
      reply      <- ResetPasswordUtil.run(identities, oid, mandatoryChangePasswordOnReset).map{
        case ResetUserPasswordOk(username, email, pass) =>
          sendEmail(ResetMessage, username, email, pass)
        case ResetUserPasswordFailed(_, reason) =>
          LogMessage.Error(s"Reset failed: $reason")
      }
    } yield {
      reply
    }
  }
  
  def resetTotp(user: User, oid: BsonObjectId): Task[LogMessage] = {
    for {
      _          <- Task{ log.info(s"Reset totp for userId: ${oid.getValue.toHexString} by ${user.name}")}
      identities <- identitiesT
      // Removes the secret field. A modified count other than exactly 1, for example an unknown id
      // or a user with no secret, is reported as an error.
      reply      <- identities.updateOneT(CodexFilter.Eq("_id", oid), CodexUpdate.Unset(SecretField)).map{ reply =>
        if (reply.getModifiedCount == 1) LogMessage.None else LogMessage.Error("Reset failed")
      }
    } yield {
      reply
    }
  }

  /**
   * The landing page and title are read from config on every call. `lift` turns the map into an
   * `Option` lookup for `substitute`, which covers placeholders with no entry.
   */
  def sendEmail(msg: EmailMessage, name: String, email: String, pass: String): LogMessage = {
    val ClientIdentityLandingPage = config.getString("elixir.simple-identity.client-landing-page")
    val ClientIdentityTitle       = config.getString("elixir.simple-identity.client-title")
    val lookup = Map[String, String](
      "landingPage"   -> ClientIdentityLandingPage,
      "toolTitle"     -> ClientIdentityTitle,
      "name"          -> name,
      "email"         -> email,
      "password"      -> pass)
    val body = Template(msg.value).substitute(lookup.lift)
    // Sends to the single given address and returns the `LogMessage` produced by
    // `MailSender.send`.
    Elixir.get[MailSender].send(Mail.apply(List(email), subject = Subject, body = body))
  }
}

/**
 * Each lazy val reads `Config` from the `Elixir` registry when first accessed, so `Config` must be
 * registered before that access, and later config changes are not seen.
 */
object SimpleIdentityModule {

  final case class EmailMessage(value: String) extends AnyVal

  lazy val CreationMessage    : EmailMessage = EmailMessage(Elixir.get[Config].getString("elixir.simple-identity.email.add-account"))
  lazy val ResetMessage       : EmailMessage = EmailMessage(Elixir.get[Config].getString("elixir.simple-identity.email.reset-account"))

  lazy val Subject                   : String       = Elixir.get[Config].getString("elixir.simple-identity.email.subject")
}
