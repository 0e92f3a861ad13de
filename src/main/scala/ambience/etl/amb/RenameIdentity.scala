package ambience.etl.amb

import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import cats.implicits.*
import monix.eval.Task
import monix.reactive.Observable
import ambience.bson.BsonETL
import ambience.etl.{Builder, *}
import ambience.etl.Builder.Context
import ambience.panel.Panel
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexFilter, CodexUpdate}
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Failure, Success}

object RenameIdentity extends PanelBuilder:
  val stepType = ETLStepType("amb.RenameIdentity")

  /**
   * Lazy, so the appender is looked up only when the first audit message is written.
   */
  lazy val auditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent = Component("etl", stepType.value)

  // model

  final case class Info(oldNameField : String = "oldName", newNameField : String = "newName")
  
  // ui
  
  def buildPanel(cxt : PanelBuilder.Context, step : ETLStep) : Task[Panel] =
    // Missing or unreadable settings fall back to the defaults so the panel can still open. The
    // build step, by contrast, rejects them.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val oldName = PanelItem.text("oldNameField", "Old Name Field", info.oldNameField)
    val newName = PanelItem.text("newNameField", "New Name Field", info.newNameField)
    Task(Panel(List(oldName, newName)))
    
  def savePanel(cxt : PanelBuilder.Context, step : ETLStep, results : Json) : Task[Either[String, ETLStep]] =
    Task:
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    
  // build / run

  def build(cxt : Context, step : ETLStep) : Either[BuildError, BsonFlow] =
    // Invalid settings become a BuildError here instead of failing later at run time.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )
      
  def run(cxt : Context)(info : Info)(from : Observable[ETLRecord]) : Observable[ETLRecord] = 
    for 
      // The privilege check runs once per stream, before any record is read. Without the privilege
      // the records still flow through, each marked as failed, rather than the stream failing.
      ok <- Observable.fromTask(hasModIdentity(cxt))
      doc <- from 
      res <- if ok then Observable.fromTask(run(cxt, info, doc)) else Observable(withStatus(doc, Left("Insufficient privileges")))
    yield res

  def withStatus(doc : ETLRecord, error : Either[String, Unit]) : ETLRecord =
    error match
      case Left(msg) => doc.updated("success" -> false, "error" -> msg)
      case Right(_)  => doc.updated("success" -> true)

  def hasModIdentity(cxt : Context) : Task[Boolean] =
    Task.now(cxt.user.privileges.contains("mod-identity"))

  def run(cxt : Context, info : Info, doc : ETLRecord) : Task[ETLRecord] =
    // A record that an earlier step marked as failed is passed on with a warning. A record with no
    // success flag is still processed.
    doc.get[BsonBoolean]("success").map(_.getValue) match
      case Some(false) => cxt.logRecord(doc, LogMessage.Warn("Success is false, skipping this step"))
      case _           => doRun(cxt, info, doc)

  def doRun(cxt : Context, info : Info, doc : ETLRecord) : Task[ETLRecord] =
    val oldName = getString(doc, info.oldNameField)
    val newName = getString(doc, info.newNameField)
    (oldName, newName) match
      case (Some(o), Some(n)) => rename(cxt, doc, o, n)
      case (Some(_), None)    => Task.now(withStatus(doc, Left(s"No string ${info.newNameField} found")))
      // When both fields are missing, only the old-name field is reported.
      case (None, _)          => Task.now(withStatus(doc, Left(s"No string ${info.oldNameField} found")))

  def rename(cxt : Context, doc : ETLRecord, from : String, to : String) : Task[ETLRecord] =
    val filter = CodexFilter.Eq("name", BsonString(from))
    val update = CodexUpdate.Set("name", BsonString(to))
    (for
      userCltn <- AmbienceCategory.identityCollectionT
      reply <-  userCltn.updateOneT(filter, update)
    yield 
      if reply.modifiedCount == 1 then logSuccess(cxt, withStatus(doc, Right(())), from, to)
      else logFailure(cxt, withStatus(doc, Left("Identity not found")), from)
    ).onErrorRecover { case e =>
      // Any error from the collection or the update becomes a failed status on this record, so one
      // bad rename does not end the stream.
      logFailure(cxt, withStatus(doc, Left("Rename failed: " + e)), from)
    }

  // utilities

  /**
   * Returns the string for a given field from the Bson document
   * @param doc       the Bson document
   * @param name      the field name
   * @return          String corresponding to the field name, if any
   */
  def getString(doc : ETLRecord, name : String) : Option[String] =
    BsonETL.get(doc, name) match
      case Some(bs : BsonString) => Some(bs.getValue)
      case _                     => None

  /**
   * Logs success of an operation
   * @param doc     the Bson document
   * @param from    the starting value for the rename
   * @param to      the ending value for the rename
   * @return        the updated Bson document
   */
  def logSuccess(cxt : Context, doc : ETLRecord, from : String, to : String) : ETLRecord =
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Success(from, "Renamed", Some(to))))
    doc   // return unchanged

  /**
   * Logs failure of an operation
   *
   * This method extracts the error out of the Bson document
   *
   * @param cxt     the build/run context
   * @param doc     the Bson document
   * @param from    the starting value for the rename
   * @return        the Bson document, unchanged
   */
  def logFailure(cxt : Context, doc : ETLRecord, from : String) : ETLRecord =
    // Callers set the error through withStatus first, so it is normally present.
    val error = doc.get[BsonString]("error").map(_.getValue).getOrElse("")
    auditAppender.append(AuditMessage(cxt.user.name, auditComponent, Failure(from, "Rename", Some(error))))
    doc  // return unchanged
