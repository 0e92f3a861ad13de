/*
 * Resolves an API token to its user by finding an enabled token document in the "APITokens"
 * collection, then loading and checking that user through UserDB. Every lookup, found or not,
 * appends an audit message with the masked token and the request path, and logs it. A successful
 * lookup also stamps the token's lastAccess time in a fire-and-forget update on the global
 * scheduler, so the caller does not wait for it.
 */
package ambience
package module

import arch._
import util.ONConverter.bsonToRelaxedJson

import com.alvator.api.AuditAPI._
import com.alvator.arch.LoggingHelper2
import com.alvator.codex._
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexUpdate._
import com.alvator.gravity.Gravity._

import monix.eval._
import monix.execution.Scheduler

import org.bson.BsonBoolean
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

class APITokenCodexDB(codexDB: CodexDB, userDB: UserDB,
  auditAppender: AuditAppender) extends APITokenDB with LoggingHelper2 {

  import APITokenDB._
  import CodexHelper._

  implicit val scheduler: Scheduler = Scheduler.global

  val tokensT = codexDB.getCodexCollection("APITokens")

  def lookupUserForToken(token: String, uri: Path): Task[Option[APIInfo]] = {
    // A disabled token matches nothing and so fails exactly like an unknown one.
    val filter = And(Eq("token", BsonString(token)), IsEnabled)
    val ret = tokensT flatMap { coll =>
      coll.findO(filter).toListL flatMap { reply =>
        // If the token appears in more than one document, only the first returned is used.
        reply.headOption match {
          case Some(doc) => buildAPIInfo(doc)
          case None => Task.now(None)
        }
      }
    }
    ret map {
      case Some(apiInfo) => {
        // Started but not awaited, so an update error never reaches the caller.
        bumpAccess(token)
        val maskedToken = Arch.maskUUID(token)
        val action = Success(maskedToken, "Access", Some(uri.toString))
        val auditMsg = AuditMessage(apiInfo.user.name, auditComponent, action)
        auditAppender.append(auditMsg)
        log.info(s"access with $maskedToken for ${apiInfo.user.name}")
        Some(apiInfo)
      }
      case None => {
        val action = Failure(Arch.maskUUID(token), "Access", Some(uri.toString))
        // The user name is empty because no user could be resolved.
        val auditMsg = AuditMessage("", auditComponent, action)
        auditAppender.append(auditMsg)
        log.warn(s"access with ${Arch.maskUUID(token)} failed - invalid token")
        None
      }
    }
  }

  val auditComponent = Component("Kernel", "APITokenDB")

  def bumpAccess(token: String): Unit = {
    val bump = CurrentTimestamp("lastAccess")
    (for {
      coll <- tokensT
      done <- coll.updateOneT(Eq("token", BsonString(token)), bump)
    } yield ()).runAsyncAndForget
  }

  def buildAPIInfo(doc: Document): Task[Option[APIInfo]] = {
    // A missing addCookie field counts as false.
    val addCookie = doc.get[BsonBoolean]("addCookie").exists(_.getValue)
    // A missing userId, an unknown user or a disabled user each yields None, which
    // lookupUserForToken audits as a failed access.
    doc.get[BsonObjectId]("userId") match {
      case Some(userId) => userDB.getUserById(userId.getValue.toHexString) map {
        case Some(user) => {
          if (user.enabled) Some(APIInfo(user, addCookie))
          else {
            log.info(s"User ${user.name} (${user.id}) is not enabled")
            None
          }
        }
        case None => {
          log.info(s"User id $userId not found")
          None
        }
      }
      case None => {
        log.info(s"Valid token, but no userId: " + bsonToRelaxedJson(doc))
        Task.now(None)
      }
    }
  }
}
