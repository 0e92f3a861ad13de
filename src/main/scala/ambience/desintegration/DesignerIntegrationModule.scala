/*
 * Lets a logged-in user request a short-lived, single-use token and later trade it for a session
 * cookie and user details. On request, generateToken, saveToken and auditRequest run in that
 * order. saveToken stores the user's JSON under the token as _id with an expiresAt time, and the
 * handler then returns the token as JSON. On submit, the token and code parameters are read, the
 * token is decrypted and its code prefix stripped, and the unexpired record is looked up, decoded
 * and deleted before the cookie is built. Any Left along the way becomes a logged error, a failure
 * audit and a BadRequest; every path shares the lazily opened collection in cltnT.
 */
package ambience
package desintegration

import arch._
import framework._
import module.UserDB.User
import module._
import util.{DBHelper, ONConverter}
import RouteHelper._

import DesignerIntegrationModule._

import com.alvator.api.AuditAPI
import com.alvator.arch.{Crypt, LogMessage, LoggingHelper2}
import com.alvator.arch.param.Template
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import com.alvator.gravity._
import com.alvator.gravity.Gravity._
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class DesignerIntegrationModule(
      val projectConfig:  ProjectConfig,
      val auditAppender:  AuditAPI.AuditAppender,
      val codexDB:        CodexDB
   ) extends Module with LoggingHelper2 {

   val id   = "designer-integration"
   val name = "Designer Integration"
   val url  = "designer-integration/index.html"

   lazy val codeLoaderOptions =
      new CodeLoader.Options {
         override def WebScript = "js/elx-designer-integration-client-fastopt.js"
         override def WebRootDir = projectConfig.WebRootDir
      }

   lazy val codeLoader = DefaultCodeLoader(codeLoaderOptions)

   lazy val AuditComponent = AuditAPI.Component(id, "main")

   // token records expire through an index on expiresAt
   lazy val cltnT: Task[CodexCollection] =
      codexDB.getCodexCollection("DesignerIntegration").map { cltn =>
         DBHelper.setExpireAtIndex(cltn, "expiresAt")
         cltn
      }

   /**
    * The ${...} markers are Template placeholders, not Scala interpolation, because the string has
    * no s prefix.
    */
   val JSLogic = Template("""
                         |elx = {};
                         |elx.i18n = ${i18n:ui,designer-integration};
                         |elx.parameters = ${elx-parameters};
                         |$(document).ready(function() { new JSLauncher(); } );
                         |""".stripMargin)

   lazy val route = GravitySystem.fromRoutes(routes:_*)

   lazy val routes = List(
      GravityRoute.path("alive") { Gravity.OkHandler },
      GravityRoute.path("index.html") {
         withModUser(id) { user => buildIndexHtml(codeLoader, id, user) } },

      GravityRoute.pathOnly(GET, "elx-launcher.js") {
         withModUser(id) { user => ElxFrameJs(codeLoader, JSLogic)(user) } },

      //
      // Creates and stores a new token for the current user
      // and returns it.
      //
      GravityRoute.path(POST, "request-token") {
         withModUser(id) { user => postRequestToken(user) } },

      //
      // Submits a token.  The request contains the encrypted token with
      // the code prepended, plus the code itself.  If decrypted successfully
      // and the token is still valid, it returns an A2021 with a session cookie.
      //
      GravityRoute.path(POST, "submit-token") { request =>
         postSubmitToken(request) },

      codeLoader.route
   )

   /**
    * The request itself is ignored. The record is saved before the response is built, so the token
    * is findable by the time the client gets it; error is None because failures surface as a
    * failed Task rather than in this field.
    */
   def postRequestToken(user: User): Handler = { _ =>

      for {
         token     <-generateToken(user)
         _         <- saveToken(user, token)
         _         <- auditRequest(user, token)
         tr        <- Task(TokenResponse(token, None))
      } yield
         GravityResponse.json(tr.asJson.noSpaces)
   }

   def postSubmitToken(request: GravityRequest): Task[GravityResponse] = {

      // Set only once getToken succeeds, so a failure audit can name the decrypted token. It stays
      // None when a parameter is missing or decryption fails.
      var optToken: Option[String] = None

      val telm = for {
         // Each step is lifted with tel so the first Left skips the remaining steps; value turns
         // the chain back into a Task of Either.
         sr       <- getSubmitRequest(request).tel
         token    <- getToken(sr).tel
         _        <- Task { Right { optToken = Some(token) } }.tel
         user     <- getUserFromToken(token).tel    // this removes the record, making it single use
         cookie   <- SessionHelper.buildCookie(user).tel
      } yield (token, user, cookie)

      telm.value.flatMap {
         case Right((token, user, cookie)) =>

            auditSubmitSuccess(user, token).map { _ =>
               val a2021 = buildA2021(user, cookie)
               GravityResponse.json(a2021.asJson.noSpaces)
            }

         case Left(msg) =>

            log(msg)
            auditSubmitFailure(optToken, msg.msg).map { _ => Gravity.BadRequestResponse }
      }
   }

   // the response returned when a token has been accepted
   def buildA2021(
         user:    User,
         cookie:  GravityCookie
      ): A2021Response = {

      // Only the names of enabled roles are sent, and the cookie is split into its name and value.
      A2021Response(
         user.id,
         user.name,
         user.email,
         user.roles.filter(_.enabled).map { _.name },
         user.privileges,
         cookie.name,
         cookie.value
      )
   }

   // this reads the record and then deletes it
   def getUserFromToken(
         token:   String
      ): TELM[User] = {

      (for {
         // The filter also rejects expired records, so an expired token reads as "not found" even
         // if its record still exists.
         cltn     <- cltnT.tel
         filter   <- getTokenFilter(token).tel
         record   <- cltn.findO(filter).firstOptionL.map {
                        _.toRight(LogMessage.Error(s"Token ${mask(token)} not found"))
                     }.tel
         // Decoding happens before removal, so a record that fails to decode is not deleted here.
         user     <- docToUser(record).tel
         // If a concurrent submit deleted the record first, the delete count is zero and this step
         // fails with "already used".
         _        <- removeRecord(token).tel
      } yield user).value
   }

   def docToUser(doc: Document): TELM[User] = Task {
      // Stored records carry extra _id and expiresAt fields; circe's derived decoders ignore
      // fields they do not expect.
      val json = ONConverter.bsonToRelaxedJson(doc)
      json.as[User].left.map { e => LogMessage.Error("Can't decode user record: " + e) }
   }

   // match the token, making sure that the expiry date has not passed
   def getTokenFilter(token: String): TELM[CodexFilter] = Task {

      import CodexFilter._

      val matchesId = Eq("_id", BsonString(token))
      // Gt is strict: a record whose expiresAt equals the current millisecond counts as expired.
      val notExpired = Gt("expiresAt", BsonDateTime(System.currentTimeMillis))

      Right(And(matchesId, notExpired))
   }

   def generateToken(user: User): Task[String] = {
      // Keeps the first 18 characters; for a UUID in the usual 8-4-4-4-12 layout that is the first
      // three groups with their dashes.
      Task.now(Arch.newUUID().take(18))
   }

   def saveToken(
         user:  User,
         token: String
      ): Task[Unit] = {

      // The token becomes _id, so inserting the same token twice would fail in insertOneT.
      val base = Document(user.asJson.noSpaces)
      for {
         doc   <- Task(base.updated("_id" -> token, "expiresAt" -> getExpiry()))
         cltn  <- cltnT
         _     <- cltn.insertOneT(doc)
      } yield ()
   }

   def removeRecord(token: String): TELM[Unit] = for {
      cltn  <- cltnT
      // A zero count means no record matched the token, which is how a second use of the same
      // token is refused.
      count <- cltn.deleteOneT(CodexFilter.Eq("_id", BsonString(token)))
   } yield (if (count.getDeletedCount > 0) RUnit else Left(LogMessage.Error(s"Token ${mask(token)} already used")))

   def getSubmitRequest(
         request: GravityRequest
      ): TELM[SubmitRequest] = {

      (for {
         // The token parameter is checked first, so when both are missing only the token error is
         // reported.
         token <- Task { request.parameter("token").toRight(LogMessage.Error(s"Missing token parameter")) }.tel
         code <- Task { request.parameter("code").toRight(LogMessage.Error(s"Missing code parameter")) }.tel
      } yield SubmitRequest(token, code)).value
   }

   // The decrypted text must start with the code; the rest of it is the token.
   def getToken(sr: SubmitRequest): TELM[String] = {

      Task {
         val result = Crypt.decrypt(sr.token)

         log.info(s"token=${mask(sr.token)} code=${sr.code} result=${mask(result)}")

         // With code "ab12" and decrypted text "ab12f3c9", the token is "f3c9"; text without the
         // prefix is rejected.
         if (result.startsWith(sr.code)) Right(result.stripPrefix(sr.code))
         else Left(LogMessage.Error(s"Cannot decrypt request"))
      }
   }

   def getExpiry(): BsonDateTime =
      // SessionHelper.TokenExpiry is added to the current epoch milliseconds.
      BsonDateTime(System.currentTimeMillis + SessionHelper.TokenExpiry)

   def auditRequest(user: User, token: String): Task[Unit] = Task {
      val action = AuditAPI.Action(true, mask(token), s"Designer Token Requested")
      val request = AuditAPI.AuditMessage(user.name, AuditComponent, action)

      auditAppender.append(request)
   }

   def auditSubmitSuccess(user: User, token: String): Task[Unit] = Task {
      val action = AuditAPI.Action(true, mask(token), s"Designer Token Accepted")
      val request = AuditAPI.AuditMessage(user.name, AuditComponent, action)

      auditAppender.append(request)
   }

   def auditSubmitFailure(optToken: Option[String], msg: String): Task[Unit] = Task {
      // obviously we don't know the userId that failed to authenticate
      val action = AuditAPI.Action(false, optToken.getOrElse(""), s"Designer Token Rejected: $msg")
      // An empty user name is sent because no user could be tied to a rejected token.
      val request = AuditAPI.AuditMessage("", AuditComponent, action)

      auditAppender.append(request)
   }

   // mask everything except the first block of the UUID.
   def mask(uuid: String): String = s"${uuid.take(8)}-XXXX-XXXX"
}

/**
 * Plain request and response shapes used with circe's auto-derived codecs.
 */
object DesignerIntegrationModule {

   /**
    * Encoded with default circe settings, a None error appears as null in the JSON.
    */
   final case class TokenResponse(
         token:   String,
         error:   Option[String]
      )

   /**
    * Here token is still the encrypted text; getToken yields the plain token.
    */
   final case class SubmitRequest(
         token:   String,
         code:    String
      )
}
