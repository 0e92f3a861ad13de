/*
 * Deploys a licence string: LicenceValidator checks it, a valid licence replaces the single
 * licence document in the "Ambience" collection keyed by the run mode's licence filename, and an
 * invalid one is only audited and logged. Both paths append an audit message and answer with a
 * JSON object holding an error field.
 */
package ambience
package licencedeployer

import com.alvator.arch.info.RunMode
import com.alvator.codex.CodexFilter.Eq
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.module.UserDB
import com.alvator.api.AuditAPI.{Action, AuditMessage}
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

class LicenceDeployerManager(module: LicenceDeployerModule, runMode: RunMode)
  extends LoggingHelper2 {

  implicit lazy val scheduler: Scheduler = module.scheduler

  lazy val cltnT = module.codexDB.getCodexCollection("Ambience")

  val auditAppender = module.auditAppender

  val auditComponent = module.AuditComponent

  /**
   * Matches the same _id that installLicence writes, so the delete removes only the previous
   * licence document.
   */
  val licenceFilter = Eq("_id", BsonString(runMode.licenceFilename))

  def deployLicence(user: UserDB.User, licence: String): Task[GravityResponse] = LicenceValidator.verify(licence) match {
    case Right(content) => installLicence(user, content)
    case Left(error) => handleError(user, error)
  }

  // Replaces the stored licence document, audits the deployment and resets the user
  def installLicence(user: UserDB.User, content: String): Task[GravityResponse] = for {
    cltn <- cltnT
    // Built inside a Task, so lastModified is read when the Task runs, not when it is defined.
    newDoc <- Task(Document(
      "_id" -> BsonString(runMode.licenceFilename),
      "content" -> BsonString(content),
      "lastModified" -> BsonDateTime(System.currentTimeMillis)
    ))
    // The delete comes before the insert because the new document reuses the same _id.
    result <- cltn.deleteOneT(licenceFilter)
    result2 <- cltn.insertOneT(newDoc)
    _ <- Task(logResult(user))
    _ <- ResetUser(user)
  } yield GravityResponse.json(jsonError(""))

  /**
   * The audit append and the log run as soon as this method is called, not when the returned Task
   * runs, because the result is built with Task.now.
   */
  def handleError(user: UserDB.User, error: String): Task[GravityResponse] = {
    val action = Action(success = false, "Licence", "Licence is invalid", Some(error))
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    log.error("deployLicence: " + error)

    Task.now(GravityResponse.json(jsonError(error)))
  }

  def logResult(user: UserDB.User): Unit = {
    val action = Action(success = true, "Licence", "Deployed", Some(runMode.licenceFilename))
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)
    log.info("Licence deployed")
  }

  def jsonError(msg: String): Json = Json.obj("error" -> Json.fromString(msg))
}
